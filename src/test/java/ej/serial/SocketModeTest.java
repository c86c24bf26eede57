/*
 * Tests ports mocked as TCP servers on loopback. COM2 waits at most 1000 ms for a client and does
 * not reconnect. COM3 goes on with the next client when its input ends. Each test opens the port,
 * then connects a client that has already sent its bytes, and only then configures. Configure is
 * where the tests expect a waiting client to be taken on.
 */
package ej.serial;

import static ej.serial.SerialTestSupport.open;
import static ej.serial.SerialTestSupport.read;
import static ej.serial.SerialTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ej.sni.NativeIOException;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocketModeTest {

	private static int port;
	private static int reconnectPort;

	@BeforeClass
	public static void mockPorts() throws IOException {
		// freePort closes its probe server before returning, so the port is free for the mock to
		// bind when a test opens it.
		port = freePort();
		reconnectPort = freePort();
		System.setProperty("s3.mock.uart.com2.name", "COM2");
		System.setProperty("s3.mock.uart.com2.mode", "2");
		System.setProperty("s3.mock.uart.com2.socket.port", Integer.toString(port));
		// Only COM2 has a timeout. configureFailsWhenNoClientComes relies on it to fail well
		// within the 10 s test limit.
		System.setProperty("s3.mock.uart.com2.socket.timeout", "1000");
		System.setProperty("s3.mock.uart.com3.name", "COM3");
		System.setProperty("s3.mock.uart.com3.mode", "2");
		System.setProperty("s3.mock.uart.com3.socket.port", Integer.toString(reconnectPort));
		// Only COM3 reconnects, so the COM2 tests show the behavior without it.
		System.setProperty("s3.mock.uart.com3.socket.reconnect", "true");
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. try-with-resources releases it before the
		// number is returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Socket connect(int tcpPort, String text) throws IOException {
		Socket client = new Socket(InetAddress.getLoopbackAddress(), tcpPort);
		// The text is sent right after connecting, so it waits in the socket until the mock reads
		// it. An empty text sends nothing.
		client.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
		return client;
	}

	private static void configure(int id) throws IOException {
		SerialConnectionNatives.configure(id, SerialConnectionMock.DEFAULT_BAUDRATE, SerialConnectionMock.DEFAULT_DATABITS,
				SerialConnectionMock.DEFAULT_PARITY, SerialConnectionMock.DEFAULT_STOPBITS);
	}

	@Test(timeout = 10000)
	public void servesTheStreamToOneClientAtATime() throws IOException {
		int id = open("COM2");
		try (Socket first = connect(port, "abc")) {
			// Configure after the client has connected: this is the call that picks up the waiting
			// client.
			configure(id);
			assertEquals("abc", read(id, 3));
			write(id, "xyz");
			byte[] received = new byte[3];
			// readFully, because one TCP read may return fewer than 3 bytes.
			new DataInputStream(first.getInputStream()).readFully(received);
			assertEquals("xyz", new String(received, StandardCharsets.US_ASCII));

			try (Socket second = connect(port, "d")) {
				// A second configure takes the newly waiting client in place of the first.
				configure(id);
				// -1 is end of stream: the first client's connection was closed when the second
				// was taken.
				assertEquals(-1, first.getInputStream().read());
				assertEquals("d", read(id, 1));
			}
		}
		SerialConnectionNatives.close(id);
	}

	@Test(timeout = 10000)
	public void configureFailsWhenNoClientComes() throws IOException {
		int id = open("COM2");
		NativeIOException e = assertThrows(NativeIOException.class, () -> configure(id));
		// An accept timeout surfaces as a NativeIOException whose cause is the
		// SocketTimeoutException.
		assertEquals(SocketTimeoutException.class, e.getCause().getClass());
		SerialConnectionNatives.close(id);
	}

	@Test(timeout = 10000)
	public void readGoesOnWithTheNextClientWhenReconnectIsSet() throws IOException {
		int id = open("COM3");
		try (Socket first = connect(reconnectPort, "a")) {
			configure(id);
			// The first client closes after sending "a". The test expects "a" to still be read,
			// and then end of stream to switch to the next client.
			first.close();
			// The second client connects before the read that needs it, so the switch finds it
			// waiting and returns "b".
			try (Socket second = connect(reconnectPort, "b")) {
				assertEquals("a", read(id, 1));
				assertEquals("b", read(id, 1));
			}
		}
		SerialConnectionNatives.close(id);
	}

	@Test(timeout = 10000)
	public void readBlocksUntilCloseWhenTheClientGoesWithoutReconnect() throws Exception {
		int id = open("COM2");
		// The client connects and leaves at once. Without reconnect, the next read is expected to
		// block until close rather than return end of stream.
		try (Socket client = connect(port, "")) {
			configure(id);
		}
		SerialTestSupport.assertReadBlocksUntilClose(id);
	}

}
