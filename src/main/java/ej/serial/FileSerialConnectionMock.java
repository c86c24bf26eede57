package ej.serial;

import com.is2t.io.Connection;
import com.is2t.io.Connector;

import ej.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backend that reads from one file and writes to another through a single connection. Serial
 * settings are ignored.
 */
class FileSerialConnectionMock implements SerialMockBackend {

	private static final String CONNECTOR_FILE = "com.is2t.io.file.FileConnection";
	private final Connection connection;
	private final Streams streams;

	FileSerialConnectionMock(String inputFile, String outputFile) throws IOException {
		// Builds "<connector>:file,<inputFile>,<outputFile>" with both paths passed unchanged.
		this.connection = Connector.open(CONNECTOR_FILE + ":file," + inputFile + "," + outputFile);
		InputStream in = this.connection.getInputStream();
		OutputStream out = this.connection.getOutputStream();
		this.streams = new Streams(in, out);
	}

	@Override
	public Streams configure(int baudrate, int databits, int parity, int stopbits) throws IOException {
		// Serial settings mean nothing for files, so every call returns the same streams.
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
