/*
 * Stand-in for the simulator's HIL engine interface that native methods call around blocking work
 * and to move array content between the application and the mock.
 */
package com.is2t.hil;

public interface NativeInterface {

	void notifySuspendStart();

	void notifySuspendEnd();

	/**
	 * Copies b[off..off+len) back to the application's array.
	 */
	void flushContent(byte[] b, int off, int len);

	/**
	 * Copies the application's array into b[off..off+len).
	 */
	void refreshContent(byte[] b, int off, int len);

}
