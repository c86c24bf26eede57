/*
 * Helpers shared by the mode tests. open appends the NUL terminator. read loops until the
 * requested count is met. write flushes after every write. assertReadBlocksUntilClose checks that
 * an exhausted port blocks instead of returning, and fails only once closed.
 */
package ej.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Calls SerialConnectionNatives as the engine does, with strings for bytes.
 */
final class SerialTestSupport {

	private SerialTestSupport() {
	}

	static int open(String portName) throws IOException {
		// SNI.toJavaString stops at the first NUL, so the appended terminator ends the name.
		return SerialConnectionNatives.open((portName + "\0").getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Reads until count bytes have come, over as many reads as it takes.
	 */
	static String read(int id, int count) throws IOException {
		byte[] buffer = new byte[count];
		int total = 0;
		while (total < count) {
			// Each call fills from buffer[total] and asks only for what is still missing. For
			// example, count 3 with reads of 1 then 2 gives total 1, then 3.
			total += SerialConnectionNatives.read(id, buffer, total, count - total);
		}
		return new String(buffer, StandardCharsets.US_ASCII);
	}

	static void write(int id, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		SerialConnectionNatives.write(id, bytes, 0, bytes.length);
		SerialConnectionNatives.flush(id);
	}

	/**
	 * A read with nothing more to come blocks until the port is closed, then fails.
	 */
	static void assertReadBlocksUntilClose(int id) throws Exception {
		IOException[] failure = new IOException[1];
		Thread reader = new Thread(() -> {
			// The one-cell array carries the exception out of the lambda to the calling thread.
			failure[0] = assertThrows(IOException.class, () -> read(id, 1));
		});
		reader.start();
		// Still alive after 500 ms means the read is blocked, not finished.
		reader.join(500);
		assertTrue("read returned before close", reader.isAlive());
		SerialConnectionNatives.close(id);
		// Waits up to 5 s for the read to fail once the port is closed.
		reader.join(5000);
		assertEquals(SerialConnectionError.CONNECTION_CLOSED, failure[0].getMessage());
	}

}
