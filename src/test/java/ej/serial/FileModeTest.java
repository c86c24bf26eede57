/*
 * Tests a port mocked over two temporary files. The class setup writes "hello" to the input file
 * and maps both files to COM1 through system properties before any port is opened. Each test opens
 * COM1 anew, and the tests expect every open to read the input file from its start.
 * readsInputFileAndWritesOutputFile reads without calling configure first.
 */
package ej.serial;

import static ej.serial.SerialTestSupport.open;
import static ej.serial.SerialTestSupport.read;
import static ej.serial.SerialTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.is2t.hil.HIL;

import ej.sni.NativeException;
import ej.sni.NativeIOException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileModeTest {

	private static Path input;
	private static Path output;

	@BeforeClass
	public static void mockPort() throws IOException {
		input = Files.createTempFile("serial-input", ".txt");
		output = Files.createTempFile("serial-output", ".txt");
		// Five bytes, split into 2 + 3 by the read test.
		Files.write(input, "hello".getBytes(StandardCharsets.US_ASCII));
		// No property names COM9, and opensMockedPortByName expects opening it to fail with
		// INVALID_PORT.
		System.setProperty("s3.mock.uart.com1.name", "COM1");
		System.setProperty("s3.mock.uart.com1.mode", "1");
		System.setProperty("s3.mock.uart.com1.file.input", input.toString());
		System.setProperty("s3.mock.uart.com1.file.output", output.toString());
	}

	@Test
	public void opensMockedPortByName() throws IOException {
		SerialConnectionNatives.close(open("COM1"));
		NativeIOException e = assertThrows(NativeIOException.class, () -> open("COM9"));
		assertEquals(SerialConnectionError.INVALID_PORT, e.getMessage());
	}

	@Test
	public void configuresUntilClosed() throws IOException {
		int id = open("COM1");
		// Non-default settings: file mode still reads the same bytes afterwards.
		SerialConnectionNatives.configure(id, 115200, SerialConnectionMock.DATABITS_7,
				SerialConnectionMock.PARITY_EVEN, SerialConnectionMock.STOPBITS_2);
		assertEquals("he", read(id, 2));
		SerialConnectionNatives.close(id);

		// Bypasses the natives' id table to show that configure on a closed SerialConnectionMock
		// throws with CONNECTION_CLOSED.
		SerialConnectionMock connection = SerialConnectionMock.open("COM1");
		connection.close();
		IOException e = assertThrows(IOException.class,
				() -> connection.configure(SerialConnectionMock.DEFAULT_BAUDRATE, SerialConnectionMock.DEFAULT_DATABITS,
						SerialConnectionMock.DEFAULT_PARITY, SerialConnectionMock.DEFAULT_STOPBITS));
		assertEquals(SerialConnectionError.CONNECTION_CLOSED, e.getMessage());
	}

	@Test(timeout = 10000)
	public void readsInputFileAndWritesOutputFile() throws Exception {
		int id = open("COM1");
		assertEquals("he", read(id, 2));
		// After 2 of the 5 bytes are read, available reports the 3 still left in the file.
		assertEquals(3, SerialConnectionNatives.available(id));
		assertEquals("llo", read(id, 3));
		write(id, "out");
		// SerialTestSupport.write flushes, so the output file already holds the bytes when it is
		// read here.
		assertEquals("out", new String(Files.readAllBytes(output), StandardCharsets.US_ASCII));
		// The input file is used up, so a further read must block rather than report end of
		// stream.
		SerialTestSupport.assertReadBlocksUntilClose(id);
	}

	@Test
	public void closeUnregistersTheId() throws IOException {
		int id = open("COM1");
		// The close function reported for the id must equal HIL's native resource close function
		// id.
		assertEquals(HIL.getInstance().getNativeResourceCloseFunctionId(), SerialConnectionNatives.getCloseFunction(id));
		SerialConnectionNatives.close(id);
		// After close the id is unknown, and calls fail with the unchecked NativeException rather
		// than NativeIOException.
		assertThrows(NativeException.class, () -> SerialConnectionNatives.available(id));
	}

}
