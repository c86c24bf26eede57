/*
 * Serial backend that reads from one file and writes to another through a single file connection
 * opened in the constructor. The line settings are ignored, and each call to configure returns the
 * same stream pair. At end of input it returns null, so the owning connection blocks until it is
 * closed.
 */
package ej.serial;

import com.is2t.io.Connection;
import com.is2t.io.Connector;

import ej.annotation.Nullable;

import java.io.IOException;

class FileSerialConnectionMock implements SerialMockBackend {

	private static final String CONNECTOR_FILE = "com.is2t.io.file.FileConnection";
	private final Connection connection;
	private final Streams streams;

	FileSerialConnectionMock(String inputFile, String outputFile) throws IOException {
		// The input file and the output file are both passed in one connection string, and one
		// connection supplies both streams.
		this.connection = Connector.open(CONNECTOR_FILE + ":file," + inputFile + "," + outputFile);
		this.streams = new Streams(this.connection.getInputStream(), this.connection.getOutputStream());
	}

	@Override
	public Streams configure(int baudrate, int databits, int parity, int stopbits) throws IOException {
		return this.streams;
	}

	@Override
	@Nullable
	public Streams onEndOfStream() throws IOException {
		// Don't reopen the file.
		return null;
	}

	@Override
	public void close() throws IOException {
		this.connection.close();
	}

}
