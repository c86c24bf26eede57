/*
 * Stand-in for the simulator engine's socket server connection. Opened from "socket:<tcpPort>": a
 * TCP server listening on that port. It hands out the accepted clients and has no stream of its own.
 */
package com.is2t.io.socket;

import com.is2t.io.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketConnection implements Connection {

	private static final String PREFIX = "socket:";

	private final ServerSocket serverSocket;

	public SocketConnection(String text) throws IOException {
		if (!text.startsWith(PREFIX)) {
			throw new IOException("Expected socket:<tcpPort> but got " + text);
		}
		this.serverSocket = new ServerSocket(Integer.parseInt(text.substring(PREFIX.length())));
	}

	/**
	 * Waits at most timeoutMs for the next client; a SocketTimeoutException when none comes.
	 */
	public Socket accept(int timeoutMs) throws IOException {
		this.serverSocket.setSoTimeout(timeoutMs);
		return this.serverSocket.accept();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		throw new IOException("A server connection has no stream");
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("A server connection has no stream");
	}

	@Override
	public void close() throws IOException {
		this.serverSocket.close();
	}

}
