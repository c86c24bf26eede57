/*
 * Static entry points that the native side calls through HIL, one for each serial operation, keyed
 * by a connection id. open() builds a SerialConnectionMock from the port name and registers it as
 * a native resource whose id it returns; the other methods look the connection up by that id.
 * Read, write and flush are bracketed by notifySuspendStart and notifySuspendEnd. Array contents
 * are synced with the native side by flushContent after a read and refreshContent before a write.
 * IOExceptions become NativeIOException, with code -1 everywhere except configure.
 */
package ej.serial;

import com.is2t.hil.HIL;
import com.is2t.hil.NativeInterface;

import ej.sni.NativeException;
import ej.sni.NativeIOException;
import ej.sni.NativeResource;
import ej.sni.SNI;

import java.io.IOException;

public class SerialConnectionNatives {

	private SerialConnectionNatives() {
	}

	public static void init() {
	}

	public static int open(byte[] portName) throws NativeIOException {
		try {
			SerialConnectionMock connection = SerialConnectionMock.open(SNI.toJavaString(portName));
			NativeResource nativeResource = HIL.getInstance().registerNativeResource(connection);
			return nativeResource.getResourceId();
		} catch (IOException e) {
			throw new NativeIOException(-1, e.getMessage(), e);
		}
	}

	public static void configure(int connectionId, int baudrate, int databits, int parity, int stopbits) throws NativeIOException {
		try {
			getConnection(connectionId)
					.configure(baudrate, databits, parity, stopbits);
		} catch (IOException e) {
			Throwable cause = e.getCause();
			// The code is 0 only when the cause's class name equals jssc.connectorD; with any
			// other cause, or none, it is 1.
			int errorCode = (cause != null && "jssc.connectorD".equals(cause.getClass().getName())) ? 0 : 1;
			throw new NativeIOException(errorCode, e.getMessage(), e);
		}
	}

	public static int read(int connectionId, byte[] b, int off, int len) throws NativeIOException {
		NativeInterface ni = HIL.getInstance();
		ni.notifySuspendStart();
		try {
			int read = getConnection(connectionId).getInputStream()
					.read(b, off, len);
			// Copies the bytes just read back to the native side; the read loop never yields -1,
			// so read is a real count.
			ni.flushContent(b, off, read);
			return read;
		} catch (IOException e) {
			throw new NativeIOException(-1, e.getMessage(), e);
		} finally {
			ni.notifySuspendEnd();
		}
	}

	public static int available(int connectionId) throws NativeIOException {
		try {
			return getConnection(connectionId).getInputStream().available();
		} catch (IOException e) {
			throw new NativeIOException(-1, e.getMessage(), e);
		}
	}

	public static void write(int connectionId, byte[] b, int off, int len) throws NativeIOException {
		NativeInterface ni = HIL.getInstance();
		ni.notifySuspendStart();
		try {
			// Pulls the current bytes from the native side into b before they are written.
			ni.refreshContent(b, off, len);
			getConnection(connectionId).getOutputStream()
					.write(b, off, len);
		} catch (IOException e) {
			throw new NativeIOException(-1, e.getMessage(), e);
		} finally {
			ni.notifySuspendEnd();
		}
	}

	public static void flush(int connectionId) throws NativeIOException {
		NativeInterface ni = HIL.getInstance();
		ni.notifySuspendStart();
		try {
			getConnection(connectionId).getOutputStream().flush();
		} catch (IOException e) {
			throw new NativeIOException(-1, e.getMessage(), e);
		} finally {
			ni.notifySuspendEnd();
		}
	}

	public static void close(int connectionId) throws NativeIOException {
		try {
			getConnection(connectionId).close();
		} catch (IOException e) {
			throw new NativeIOException(-1, e.getMessage(), e);
		} finally {
			// Unregistered in finally, so the id is released even when close throws, for example
			// on a second close.
			HIL.getInstance().unregisterNativeResource(connectionId);
		}
	}

	public static long getCloseFunction(int connectionId) {
		return HIL.getInstance().getNativeResourceCloseFunctionId();
	}

	/**
	 * Any failure of the lookup or the cast is printed and rethrown as an unchecked
	 * NativeException with code -1.
	 */
	private static SerialConnectionMock getConnection(int connectionId) {
		try {
			NativeResource nResource = HIL.getInstance().getNativeResource(connectionId);
			return (SerialConnectionMock) nResource.getResource();
		} catch (Exception e) {
			e.printStackTrace();
			throw new NativeException(-1, e.getLocalizedMessage());
		}
	}

}
