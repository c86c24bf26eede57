/*
 * Stand-in for the simulator engine's RuntimeException that a native method raises with an error
 * code.
 */
package ej.sni;

public class NativeException extends RuntimeException {

	private final int errorCode;

	public NativeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

}
