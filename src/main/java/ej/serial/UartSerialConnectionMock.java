/*
 * Serial backend that forwards to a host serial port through the connector named by the
 * s3.mock.uart.uartconnector system property. Each configure closes the previous connection and
 * opens a new one whose connection string encodes the host port and the converted line settings.
 * End of stream always returns null, so readers block until the mock is closed.
 */
package ej.serial;

import com.is2t.io.Connection;
import com.is2t.io.Connector;

import ej.annotation.Nullable;

import java.io.IOException;

class UartSerialConnectionMock implements SerialMockBackend {

	private final String hostPort;
	@Nullable
	private Connection connection;

	static final String PROPERTY_UART_CONNECTOR = "s3.mock.uart.uartconnector";
	/**
	 * Read once at class load. If it is unset, the static block fails class initialization, so no
	 * instance can ever be created.
	 */
	private static final String UART_CONNECTOR = System.getProperty(PROPERTY_UART_CONNECTOR);
	static {
		if (UART_CONNECTOR == null) {
			throw new IllegalStateException(
					"property '" + PROPERTY_UART_CONNECTOR + "' is undefined. It should have been set"
							+ " by the HIL engine. Users MAY, but do NOT HAVE TO, define it");
		}
	}

	UartSerialConnectionMock(String hostPort) {
		this.hostPort = hostPort;
	}

	@Override
	public Streams configure(int baudrate, int databits, int parity, int stopbits) throws IOException {
		// Closing first keeps at most one connection to the host port open.
		Connection previousConnection = this.connection;
		if (previousConnection != null) {
			previousConnection.close();
		}

		// Open new connection
		this.connection = Connector.open(
				UART_CONNECTOR + ":" + this.hostPort
				+ "," + baudrate
				+ "," + convertDatabits(databits)
				+ "," + convertStopbits(stopbits)
				+ "," + convertParityMode(parity));
		return new Streams(this.connection.getInputStream(), this.connection.getOutputStream());
	}

	@Override
	@Nullable
	public Streams onEndOfStream() throws IOException {
		return null;
	}

	@Override
	public void close() throws IOException {
		Connection conn = this.connection;
		if (conn != null) {
			conn.close();
		}
	}

	/**
	 * The codes equal the bit counts, so this only limits data bits to 5 through 9.
	 */
	private static int convertDatabits(int databits) throws IOException {
		switch (databits) {
		case SerialConnectionMock.DATABITS_5:
			return 5;
		case SerialConnectionMock.DATABITS_6:
			return 6;
		case SerialConnectionMock.DATABITS_7:
			return 7;
		case SerialConnectionMock.DATABITS_8:
			return 8;
		case SerialConnectionMock.DATABITS_9:
			return 9;
		default:
			throw new IOException(SerialConnectionError.INVALID_DATABITS);
		}
	}

	/**
	 * Any code outside 0 to 2 is rejected as an unsupported parity.
	 */
	private static String convertParityMode(int parity) throws IOException {
		switch (parity) {
		case SerialConnectionMock.PARITY_NONE:
			return "none";
		case SerialConnectionMock.PARITY_ODD:
			return "odd";
		case SerialConnectionMock.PARITY_EVEN:
			return "even";
		default:
			throw new IOException(SerialConnectionError.INVALID_PARITY);
		}
	}

	// Maps to the stop bit codes of the host UART connector (1.5 stop bits is coded as 3)
	private static int convertStopbits(int stopbits) throws IOException {
		// STOPBITS_1 is code 0 but maps to 1, and STOPBITS_2 keeps 2.
		switch (stopbits) {
		case SerialConnectionMock.STOPBITS_1:
			return 1;
		case SerialConnectionMock.STOPBITS_1_5:
			return 3;
		case SerialConnectionMock.STOPBITS_2:
			return 2;
		default:
			throw new IOException(SerialConnectionError.INVALID_STOPBITS);
		}
	}

}
