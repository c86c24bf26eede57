/*
 * String constants used as IOException messages for serial failures; the class holds only
 * constants, and its private constructor stops it from being instantiated.
 */
package ej.serial;

class SerialConnectionError {

	public static final String INVALID_PORT = "Invalid port";
	public static final String CONFIGURATION_ERROR = "Configuration error";
	public static final String PORT_ALREADY_USED = "Port already used";
	public static final String INVALID_BAUDRATE = "Unsupported baudrate";
	public static final String INVALID_DATABITS = "Unsupported number of databits";
	public static final String INVALID_STOPBITS = "Unsupported number of stopbits";
	public static final String INVALID_PARITY = "Unsupported parity";
	public static final String RX_ERROR = "RX error";
	public static final String TX_ERROR = "TX error";
	/**
	 * Used by SerialConnectionMock for any call made after close, including a read that found end
	 * of stream with no replacement.
	 */
	public static final String CONNECTION_CLOSED = "Connection closed";
	public static final String TOO_MANY_OPENED_CONNECTIONS = "Too many opened connections";
	public static final String INTERNAL_ERROR = "Internal error";

	private SerialConnectionError() {
	}

}
