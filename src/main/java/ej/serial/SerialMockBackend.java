/*
 * Abstraction a mocked port uses to reach its channel. Configure yields the streams to use, and
 * every call may replace them. When input ends, onEndOfStream decides whether reading resumes on
 * fresh streams or stops.
 */
package ej.serial;

import ej.annotation.Nullable;

import java.io.IOException;

/**
 * Channel behind a mocked serial port: a host serial port, a pair of files or a TCP client.
 */
interface SerialMockBackend {

	/**
	 * Applies the serial settings and returns the streams to use from now on.
	 */
	Streams configure(int baudrate, int databits, int parity, int stopbits) throws IOException;

	/**
	 * Called when the input stream has ended: returns new streams to go on with, or null when the
	 * stream cannot be reopened.
	 */
	@Nullable
	Streams onEndOfStream() throws IOException;

	void close() throws IOException;

}
