/*
 * Stand-in for the simulator engine's socket server connection. Opened from "socket:<tcpPort>": a
 * TCP server listening on that port, whose streams are those of the client accepted last.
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
	private Socket client;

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
		this.client = this.serverSocket.accept();
		return this.client;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return getClient().getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return getClient().getOutputStream();
	}

	private Socket getClient() throws IOException {
		if (this.client == null) {
			throw new IOException("No client accepted");
		}
		return this.client;
	}

	@Override
	public void close() throws IOException {
		this.serverSocket.close();
	}

}
