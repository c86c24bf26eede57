/*
 * Tests a port mapped to a host serial device. socat makes two linked pseudo-terminals; the mock
 * opens the first and the test reads and writes the second. Class setup starts socat, takes both
 * device paths from its log, and points the connector property at RecordingUartConnection. That
 * lets each configure's connector text be checked afterwards. socat must be on the path, and
 * destroying it at the end ends the pair.
 */
package ej.serial;

import static ej.serial.SerialTestSupport.open;
import static ej.serial.SerialTestSupport.read;
import static ej.serial.SerialTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.is2t.io.uart.UartConnection;

import ej.sni.NativeIOException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host serial port is one end of a pseudo-terminal pair made by socat; the test holds the other.
 */
public class UartModeTest {

	/**
	 * The stand-in connector, keeping the connector text of each open.
	 */
	public static class RecordingUartConnection extends UartConnection {

		/**
		 * Static, so it collects the opens made by every test in this class, in order.
		 */
		static final List<String> OPENED = new ArrayList<>();

		public RecordingUartConnection(String text) throws IOException {
			// Recorded only after the superclass opened the device, so a failed open leaves no
			// entry.
			super(text);
			OPENED.add(text);
		}

	}

	private static Process socat;
	private static String hostPort;
	private static String otherEnd;

	@BeforeClass
	public static void mockPort() throws IOException {
		// "-d -d" makes socat log each PTY path on stderr. raw and echo=0 pass bytes unchanged and
		// do not send them back.
		socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
		BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream(), StandardCharsets.UTF_8));
		Pattern pty = Pattern.compile("PTY is (\\S+)");
		List<String> ptys = new ArrayList<>();
		// Reads socat's stderr lines until two "PTY is <path>" matches have been found.
		while (ptys.size() < 2) {
			Matcher matcher = pty.matcher(log.readLine());
			if (matcher.find()) {
				ptys.add(matcher.group(1));
			}
		}
		// The first PTY is the host port the mock opens; the second is the end the test uses.
		hostPort = ptys.get(0);
		otherEnd = ptys.get(1);
		// Set before COM0 is opened, so the connector the mock builds is the recording subclass.
		System.setProperty(UartSerialConnectionMock.PROPERTY_UART_CONNECTOR, RecordingUartConnection.class.getName());
		System.setProperty("s3.mock.uart.com0.name", "COM0");
		System.setProperty("s3.mock.uart.com0.mode", "0");
		System.setProperty("s3.mock.uart.com0.mapping", hostPort);
	}

	@AfterClass
	public static void stopSocat() {
		socat.destroy();
	}

	@Test(timeout = 10000)
	public void forwardsToTheHostPortWithEachConfiguration() throws IOException {
		int id = open("COM0");
		SerialConnectionNatives.configure(id, 115200, SerialConnectionMock.DATABITS_7, SerialConnectionMock.PARITY_ODD,
				SerialConnectionMock.STOPBITS_1_5);
		// Both streams use the same PTY path: one reads what the mock writes, the other writes
		// what the mock reads.
		try (DataInputStream in = new DataInputStream(new FileInputStream(otherEnd));
				FileOutputStream out = new FileOutputStream(otherEnd)) {
			write(id, "ping");
			byte[] received = new byte[4];
			// readFully waits for all 4 bytes, however the PTY splits them.
			in.readFully(received);
			assertEquals("ping", new String(received, StandardCharsets.US_ASCII));
			out.write("pong".getBytes(StandardCharsets.US_ASCII));
			assertEquals("pong", read(id, 4));

			// Reconfiguring while open is expected to reopen the connector with the new settings
			// (the second OPENED entry), and the port keeps working.
			SerialConnectionNatives.configure(id, 9600, SerialConnectionMock.DATABITS_5, SerialConnectionMock.PARITY_EVEN,
					SerialConnectionMock.STOPBITS_2);
			write(id, "again");
			received = new byte[5];
			in.readFully(received);
			assertEquals("again", new String(received, StandardCharsets.US_ASCII));
		}
		SerialConnectionNatives.close(id);
		// One entry per configure, in order. Each has the host path, baudrate, databits, a
		// stop-bit value and the parity name, in the connector's
		// "<hostPort>,<baudrate>,<databits>,<stopbits>,<parity>" form.
		assertEquals(List.of(hostPort + ",115200,7,3,odd", hostPort + ",9600,5,2,even"), RecordingUartConnection.OPENED);
	}

	@Test
	public void unsupportedSettingsFail() throws IOException {
		int id = open("COM0");
		// Each case puts exactly one setting outside the constants and keeps the others valid, so
		// the error message must name that setting.
		assertConfigureFails(id, 4, SerialConnectionMock.PARITY_NONE, SerialConnectionMock.STOPBITS_1,
				SerialConnectionError.INVALID_DATABITS);
		assertConfigureFails(id, SerialConnectionMock.DATABITS_8, 3, SerialConnectionMock.STOPBITS_1,
				SerialConnectionError.INVALID_PARITY);
		assertConfigureFails(id, SerialConnectionMock.DATABITS_8, SerialConnectionMock.PARITY_NONE, 3,
				SerialConnectionError.INVALID_STOPBITS);
		SerialConnectionNatives.close(id);
	}

	private static void assertConfigureFails(int id, int databits, int parity, int stopbits, String message) {
		// Baudrate is fixed at 9600. The failure must be a NativeIOException whose message equals
		// the SerialConnectionError constant.
		NativeIOException e = assertThrows(NativeIOException.class,
				() -> SerialConnectionNatives.configure(id, 9600, databits, parity, stopbits));
		assertEquals(message, e.getMessage());
	}

}
