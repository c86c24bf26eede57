/*
 * Turns system properties into a serial backend for a port name. At class load, keys of the form
 * s3.mock.uart.com<id>.name are scanned to map each mocked port name to its numeric id.
 * createBackend then reads s3.mock.uart.com<id>.mode and the mode-specific keys under the same
 * prefix to build a UART, file or socket backend. A missing required key raises
 * NoSuchElementException, while the socket timeout and reconnect flag fall back to defaults.
 */
package ej.serial;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

final class SerialMockProperties {

	static final String PROPERTIES_PREFIX = "s3.mock.uart.com";
	static final String PROPERTY_MODE = "mode";
	static final String PROPERTY_MOCKED_SERIAL_PORT = "name";

	// UART mock properties (dynamically retrieved according to the port)
	static final String PROPERTY_HOST_SERIAL_PORT = "mapping";

	// File mock properties (dynamically retrieved according to the port)
	static final String PROPERTY_FILE_INPUT = "file.input";
	static final String PROPERTY_FILE_OUTPUT = "file.output";

	// Socket mock properties (dynamically retrieved according to the port)
	static final String PROPERTY_SOCKET_PORT = "socket.port";
	static final String PROPERTY_SOCKET_TIMEOUT = "socket.timeout";
	static final String PROPERTY_SOCKET_HANDLE_RECONNECT = "socket.reconnect";
	static final int DEFAULT_SOCKET_TIMEOUT = 10000;

	/**
	 * The allowed values of the mode property; createBackend rejects any other number.
	 */
	private static final int MODE_UART = 0;
	private static final int MODE_FILE = 1;
	private static final int MODE_SOCKET = 2;

	private static final Map<String, Integer> PORT_MAPPING;

	static {
		// Example: key s3.mock.uart.com3.name with value COM7 gives portId "3" and suffix "name",
		// so COM7 maps to 3. A non-numeric id makes Integer.valueOf throw during class
		// initialization. If two ids declare the same name, the entry iterated last wins.
		PORT_MAPPING = new HashMap<>();
		Properties properties = System.getProperties();
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String key = (String) entry.getKey();
			if (key.startsWith(PROPERTIES_PREFIX)) {
				int dotIndex = key.indexOf(".", PROPERTIES_PREFIX.length());
				// indexOf returns -1 when no dot follows the id, so keys such as s3.mock.uart.com3
				// alone are skipped.
				if (dotIndex > 0) {
					String portId = key.substring(PROPERTIES_PREFIX.length(), dotIndex);
					if (key.substring(dotIndex + 1).equals(PROPERTY_MOCKED_SERIAL_PORT)) {
						String value = (String) entry.getValue();
						PORT_MAPPING.put(value, Integer.valueOf(portId));
					}
				}
			}
		}
	}

	private SerialMockProperties() {
	}

	static SerialMockBackend createBackend(String portName) throws IOException {
		int portId = getPortId(portName);
		// The mode must be present and numeric; parseInt throws NumberFormatException on other
		// text.
		int type = getIntPortProperty(portId, PROPERTY_MODE);
		switch (type) {
		case MODE_UART: {
			String hostPort = getPortProperty(portId, PROPERTY_HOST_SERIAL_PORT);
			return new UartSerialConnectionMock(hostPort);
		}
		case MODE_FILE: {
			String inputFile = getPortProperty(portId, PROPERTY_FILE_INPUT);
			String outputFile = getPortProperty(portId, PROPERTY_FILE_OUTPUT);
			return new FileSerialConnectionMock(inputFile, outputFile);
		}
		case MODE_SOCKET: {
			int tcpPort = getIntPortProperty(portId, PROPERTY_SOCKET_PORT);
			int timeout = getIntPortProperty(portId, PROPERTY_SOCKET_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
			boolean reconnect = getBoolPortProperty(portId, PROPERTY_SOCKET_HANDLE_RECONNECT);
			return new SocketSerialConnectionMock(tcpPort, timeout, reconnect);
		}
		default:
			// The message names the full key, for example s3.mock.uart.com3.mode.
			throw new IllegalArgumentException("illegal value for " + buildPropertyName(portId, PROPERTY_MODE));
		}
	}

	private static int getPortId(String portName) throws IOException {
		Integer portId = PORT_MAPPING.get(portName);
		if (portId == null) {
			throw new IOException(SerialConnectionError.INVALID_PORT);
		}
		return portId;
	}

	private static String buildPropertyName(int portId, String property) {
		// Port 3 with file.input gives s3.mock.uart.com3.file.input.
		return PROPERTIES_PREFIX + portId + "." + property;
	}

	private static String getPortProperty(int portId, String property) throws NoSuchElementException {
		String key = buildPropertyName(portId, property);
		String value = System.getProperty(key);
		if (value == null) {
			throw new NoSuchElementException("Undefined property: " + key);
		}
		return value;
	}

	private static int getIntPortProperty(int portId, String property) throws NoSuchElementException {
		String value = getPortProperty(portId, property);
		return Integer.parseInt(value);
	}

	/**
	 * Only a missing key falls back; a value that is present but not numeric still throws
	 * NumberFormatException.
	 */
	private static int getIntPortProperty(int portId, String property, int fallback) {
		try {
			return getIntPortProperty(portId, property);
		} catch (NoSuchElementException e) {
			return fallback;
		}
	}

	/**
	 * A missing key gives false, and Boolean.parseBoolean returns true only for "true", ignoring
	 * case.
	 */
	private static boolean getBoolPortProperty(int portId, String property) {
		try {
			String value = getPortProperty(portId, property);
			return Boolean.parseBoolean(value);
		} catch (NoSuchElementException e) {
			return false;
		}
	}

}
