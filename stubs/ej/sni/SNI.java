/*
 * Stand-in for the simulator engine's native interface helpers.
 */
package ej.sni;

public class SNI {

	private SNI() {
	}

	/**
	 * Returns the bytes of a NUL-terminated string, up to the first NUL (or the whole array when
	 * there is none), as a String.
	 */
	public static String toJavaString(byte[] nativeString) {
		int length = 0;
		while (length < nativeString.length && nativeString[length] != 0) {
			length++;
		}
		return new String(nativeString, 0, length);
	}

}
