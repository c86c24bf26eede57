/*
 * Stand-in for the simulator engine's connection framework: a connection with an input and an
 * output stream.
 */
package com.is2t.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;

}
