/*
 * Stand-in for the simulator engine's host serial port connection. Opened from
 * "<hostPort>,<baudrate>,<databits>,<stopbits>,<parity>", it opens the host port as a device file
 * for reading and writing. It applies no line settings.
 */
package com.is2t.io.uart;

import com.is2t.io.file.FileConnection;

import java.io.IOException;

public class UartConnection extends FileConnection {

	public UartConnection(String text) throws IOException {
		super(hostPort(text), hostPort(text));
	}

	private static String hostPort(String text) {
		int commaIndex = text.indexOf(',');
		return commaIndex < 0 ? text : text.substring(0, commaIndex);
	}

}
