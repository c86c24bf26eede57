/*
 * Stand-in for the simulator engine's IOException that a native method raises with an error code.
 */
package ej.sni;

import java.io.IOException;

public class NativeIOException extends IOException {

	private final int errorCode;

	public NativeIOException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

}
