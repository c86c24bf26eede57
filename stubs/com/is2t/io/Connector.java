/*
 * Stand-in for the simulator engine's connection factory. In "<class>:<text>", the text before the
 * first ':' names the Connection class, which is built with the rest of the text.
 */
package com.is2t.io;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Connector {

	private Connector() {
	}

	public static Connection open(String name) throws IOException {
		int colonIndex = name.indexOf(':');
		if (colonIndex < 0) {
			throw new IOException("No connection class in " + name);
		}
		try {
			Class<?> connectionClass = Class.forName(name.substring(0, colonIndex));
			return (Connection) connectionClass.getConstructor(String.class).newInstance(name.substring(colonIndex + 1));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw new IOException(cause);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IOException("Cannot open " + name, e);
		}
	}

}
