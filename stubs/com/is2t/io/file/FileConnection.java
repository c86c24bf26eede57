/*
 * Stand-in for the simulator engine's file connection. Opened from "file,<input>,<output>": it
 * reads the input file and writes the output file.
 */
package com.is2t.io.file;

import com.is2t.io.Connection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileConnection implements Connection {

	private final InputStream in;
	private final OutputStream out;

	public FileConnection(String text) throws IOException {
		this(parts(text)[1], parts(text)[2]);
	}

	/**
	 * Opens inputFile for reading and outputFile for writing.
	 */
	protected FileConnection(String inputFile, String outputFile) throws IOException {
		this.in = new FileInputStream(inputFile);
		try {
			this.out = new FileOutputStream(outputFile);
		} catch (IOException e) {
			this.in.close();
			throw e;
		}
	}

	private static String[] parts(String text) throws IOException {
		String[] parts = text.split(",", 3);
		if (parts.length != 3 || !parts[0].equals("file")) {
			throw new IOException("Expected file,<input>,<output> but got " + text);
		}
		return parts;
	}

	@Override
	public InputStream getInputStream() {
		return this.in;
	}

	@Override
	public OutputStream getOutputStream() {
		return this.out;
	}

	@Override
	public void close() throws IOException {
		try {
			this.in.close();
		} finally {
			this.out.close();
		}
	}

}
