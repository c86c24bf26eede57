/*
 * Emulates a serial port on top of a backend that supplies an input and output stream pair.
 * Configuration goes to the backend, and the streams it returns are installed in wrapper streams
 * that stay the same objects across reconfiguration, so callers keep valid references. When a read
 * hits end of stream, the backend may hand over new streams and the read retries; otherwise the
 * reading thread waits on closeLock until close() sets isClosed, then gets an IOException. Asking
 * for a stream before configure() applies the defaults: 9600 baud, 8 data bits, no parity, one
 * stop bit.
 */
package ej.serial;

import ej.annotation.Nullable;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialConnectionMock implements Closeable {

	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int DATABITS_9 = 9;

	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;

	/**
	 * Stop bit codes are indexes, not counts: STOPBITS_1 is 0 and STOPBITS_1_5 is 1.
	 */
	public static final int STOPBITS_1 = 0;
	public static final int STOPBITS_1_5 = 1;
	public static final int STOPBITS_2 = 2;

	public static final int DEFAULT_BAUDRATE = 9600;
	public static final int DEFAULT_DATABITS = DATABITS_8;
	public static final int DEFAULT_PARITY = PARITY_NONE;
	public static final int DEFAULT_STOPBITS = STOPBITS_1;

	private final Object closeLock = new Object(); // Protects access to isClosed

	private final SerialMockBackend backend;
	/**
	 * Created on the first configure and afterwards only retargeted, so stream references handed
	 * out earlier keep working after a reconfigure or reconnect.
	 */
	@Nullable
	private SerialMockInputStream inputStream;
	@Nullable
	private SerialMockOutputStream outputStream;
	/**
	 * Set once by close(); after that, every public method throws CONNECTION_CLOSED.
	 */
	private boolean isClosed = false;
	private boolean isConfigured = false;

	SerialConnectionMock(SerialMockBackend backend) {
		this.backend = backend;
	}

	public static SerialConnectionMock open(String port) throws IOException {
		return new SerialConnectionMock(SerialMockProperties.createBackend(port));
	}

	/**
	 * If the backend throws, isConfigured and the installed streams stay as they were.
	 */
	public void configure(int baudrate, int databits, int parity, int stopbits) throws IOException {
		if (this.isClosed) {
			throw new IOException(SerialConnectionError.CONNECTION_CLOSED);
		}
		Streams streams = this.backend.configure(baudrate, databits, parity, stopbits);
		setupMock(streams.in, streams.out);
		this.isConfigured = true;
	}

	/**
	 * The first call builds the wrappers; later calls swap the wrapped streams in place.
	 */
	private void setupMock(InputStream in, OutputStream out) {
		if (this.inputStream == null) {
			this.inputStream = new SerialMockInputStream(in);
		} else {
			this.inputStream.replaceStream(in);
		}
		if (this.outputStream == null) {
			this.outputStream = new SerialMockOutputStream(out);
		} else {
			this.outputStream.replaceStream(out);
		}
	}

	/**
	 * Reached only from the input wrapper's read loop, so both wrappers already exist here. A
	 * non-null result swaps both streams and the read retries on the new input; null means no more
	 * data will arrive.
	 */
	private void handleEndOfStream() throws IOException {
		Streams newStreams = this.backend.onEndOfStream();
		if (newStreams != null) {
			this.inputStream.replaceStream(newStreams.in);
			this.outputStream.replaceStream(newStreams.out);
		} else {
			/*
			 * There is no connection anymore => block until close() is called.
			 */
			blockUntilConnectionClosed();
		}
	}

	/**
	 * Never returns normally: it throws either CONNECTION_CLOSED once close() has run, or an
	 * IOException wrapping the interrupt after restoring the interrupt flag. The while loop
	 * re-checks the flag after spurious wakeups.
	 */
	private void blockUntilConnectionClosed() throws IOException {
		synchronized (this.closeLock) {
			while (!this.isClosed) {
				try {
					this.closeLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException(e);
				}
			}
		}
		// Connection was closed => throw and signal end of stream
		throw new IOException(SerialConnectionError.CONNECTION_CLOSED);
	}

	/**
	 * Returns the same wrapper object on every call once configured.
	 */
	public InputStream getInputStream() throws IOException {
		if (this.isClosed) {
			throw new IOException(SerialConnectionError.CONNECTION_CLOSED);
		}
		lazilyConfigure();
		return this.inputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		if (this.isClosed) {
			throw new IOException(SerialConnectionError.CONNECTION_CLOSED);
		}
		lazilyConfigure();
		return this.outputStream;
	}

	@Override
	public void close() throws IOException {
		// A second close throws instead of being ignored.
		if (this.isClosed) {
			throw new IOException(SerialConnectionError.CONNECTION_CLOSED);
		}

		// The flag is set and waiters are woken before the backend is closed, so a reader parked
		// in blockUntilConnectionClosed leaves with CONNECTION_CLOSED.
		synchronized (this.closeLock) {
			// Unblock blocked stream
			this.isClosed = true;
			this.closeLock.notifyAll();
		}

		this.backend.close();
		if (this.inputStream != null) {
			this.inputStream.close();
		}
		if (this.outputStream != null) {
			this.outputStream.close();
		}
	}

	private void lazilyConfigure() throws IOException {
		// Ensure that the streams are not null
		if (!this.isConfigured) {
			configure(DEFAULT_BAUDRATE, DEFAULT_DATABITS, DEFAULT_PARITY, DEFAULT_STOPBITS);
		}
	}

	/**
	 * Input wrapper whose source can be swapped. Reads hold the wrapper's monitor, but
	 * handleEndOfStream runs outside it, so replaceStream can take the monitor during
	 * reconnection.
	 */
	class SerialMockInputStream extends FilterInputStream {

		SerialMockInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b;
			// A -1 triggers handleEndOfStream, which either installs a new stream, making the loop
			// read again, or throws. So -1 is never returned to the caller.
			do {
				synchronized (this) {
					b = super.read();
				}
				if (b == -1) {
					handleEndOfStream();
				}
			} while (b == -1); // Try again if the stream has been reopened
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Same retry rule as the single-byte read: end of stream is never reported as -1.
			int nbRead;
			do {
				synchronized (this) {
					nbRead = super.read(b, off, len);
				}
				if (nbRead == -1) {
					handleEndOfStream();
				}
			} while (nbRead == -1); // Try again if the stream has been reopened
			return nbRead;
		}

		public void replaceStream(InputStream in) {
			synchronized (this) {
				this.in = in;
			}
		}

	}

	/**
	 * Output wrapper whose target can be swapped. Writes hold the monitor, so replaceStream cannot
	 * change the target in the middle of a write.
	 */
	class SerialMockOutputStream extends FilterOutputStream {

		public SerialMockOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			// Do NOT reopen the stream
			synchronized (this) {
				this.out.write(b);
			}
		}

		/**
		 * Overriding this sends the whole range to the target in one call, rather than
		 * FilterOutputStream's default of one write(int) per byte.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Do NOT reopen the stream
			synchronized (this) {
				this.out.write(b, off, len);
			}
		}

		public void replaceStream(OutputStream out) {
			synchronized (this) {
				this.out = out;
			}
		}

	}

}
