/*
 * Serial backend backed by a TCP server socket that the constructor opens on the given port. Each
 * configure, and each end of stream when reconnectOnClose is set, closes any current client and
 * waits for a new one, returning that client's streams. Without reconnect, end of stream yields
 * null, so readers block until the mock is closed.
 */
package ej.serial;

import com.is2t.io.Connector;
import com.is2t.io.socket.SocketConnection;

import ej.annotation.Nullable;

import java.io.IOException;
import java.net.Socket;

class SocketSerialConnectionMock implements SerialMockBackend {

	private static final String CONNECTOR_SOCKET = "com.is2t.io.socket.SocketConnection";
	private final int tcpPort;
	private final int acceptTimeout;
	private final boolean reconnectOnClose;
	@Nullable
	private final SocketConnection connection;
	@Nullable
	private Socket clientSocket;

	SocketSerialConnectionMock(int tcpPort, int acceptTimeout, boolean reconnectOnClose) throws IOException {
		this.tcpPort = tcpPort;
		this.acceptTimeout = acceptTimeout;
		this.reconnectOnClose = reconnectOnClose;
		this.connection = (SocketConnection) Connector.open(CONNECTOR_SOCKET + ":socket:" + this.tcpPort);
	}

	@Override
	public Streams configure(int baudrate, int databits, int parity, int stopbits) throws IOException {
		return reconnect();
	}

	@Override
	@Nullable
	public Streams onEndOfStream() throws IOException {
		if (this.reconnectOnClose) {
			return reconnect();
		} else {
			return null;
		}
	}

	/**
	 * Closes the client first, then the listening connection; either may be absent.
	 */
	@Override
	public void close() throws IOException {
		Socket socket = this.clientSocket;
		if (socket != null) {
			socket.close();
		}
		SocketConnection conn = this.connection;
		if (conn != null) {
			conn.close();
		}
	}

	/**
	 * Only one client is held at a time: the previous one is closed before accepting. The calling
	 * thread, possibly a reader on the end-of-stream path, blocks in accept until a client arrives
	 * or acceptTimeout passes.
	 */
	private Streams reconnect() throws IOException {
		if (this.clientSocket != null) {
			this.clientSocket.close();
		}

		// Wait for a new client
		this.clientSocket = this.connection.accept(this.acceptTimeout);
		return new Streams(this.clientSocket.getInputStream(), this.clientSocket.getOutputStream());
	}

}
