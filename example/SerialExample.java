/*
 * Drives one mocked port through SerialConnectionNatives in the order the natives need: init once,
 * open with a NUL-terminated ASCII name to get an id, then configure before any read or write. A
 * daemon thread copies everything the port delivers to standard output. The main thread sends each
 * input line. Closing the id at end of input is what stops the reader: its blocked read then fails
 * with an IOException.
 */
import ej.serial.SerialConnectionMock;
import ej.serial.SerialConnectionNatives;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Plays the simulator engine's part for one mocked port: opens the port named on the command line,
 * configures it, prints what the port receives, writes each line of standard input to the port and
 * closes the port at the end of standard input.
 *
 * Usage: SerialExample PORT [BAUDRATE DATABITS PARITY STOPBITS]
 */
public class SerialExample {

	private static final String UART_CONNECTOR_PROPERTY = "s3.mock.uart.uartconnector";
	private static final String UART_CONNECTOR = "com.is2t.io.uart.UartConnection";

	public static void main(String[] args) throws IOException {
		if (args.length != 1 && args.length != 5) {
			System.err.println("Usage: SerialExample PORT [BAUDRATE DATABITS PARITY STOPBITS]");
			System.exit(2);
		}
		// The engine names its host serial port connector before the mock loads.
		if (System.getProperty(UART_CONNECTOR_PROPERTY) == null) {
			// Set only when absent, so a connector given with -D on the command line wins.
			System.setProperty(UART_CONNECTOR_PROPERTY, UART_CONNECTOR);
		}
		SerialConnectionNatives.init();
		// The returned id names the port in every later call, including close.
		int id = SerialConnectionNatives.open((args[0] + "\0").getBytes(StandardCharsets.US_ASCII));
		if (args.length == 5) {
			// Integer.parseInt throws NumberFormatException on a non-numeric setting.
			SerialConnectionNatives.configure(id, Integer.parseInt(args[1]), Integer.parseInt(args[2]),
					Integer.parseInt(args[3]), Integer.parseInt(args[4]));
		} else {
			SerialConnectionNatives.configure(id, SerialConnectionMock.DEFAULT_BAUDRATE,
					SerialConnectionMock.DEFAULT_DATABITS, SerialConnectionMock.DEFAULT_PARITY,
					SerialConnectionMock.DEFAULT_STOPBITS);
		}

		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[256];
			try {
				while (true) {
					int read = SerialConnectionNatives.read(id, buffer, 0, buffer.length);
					// Each read blocks until bytes come, and only the count it returns is echoed
					// from the reused 256-byte buffer.
					System.out.write(buffer, 0, read);
					System.out.flush();
				}
			} catch (IOException e) {
				// The port was closed.
			}
		});
		// Daemon, so the JVM can still exit when main returns while this thread sits in a blocked
		// read.
		reader.setDaemon(true);
		reader.start();

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = input.readLine()) != null) {
			// readLine drops the line terminator, so "\n" is added back. Each line is flushed at
			// once, so the peer sees it without waiting for more input.
			byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
			SerialConnectionNatives.write(id, bytes, 0, bytes.length);
			SerialConnectionNatives.flush(id);
		}
		SerialConnectionNatives.close(id);
	}

}
