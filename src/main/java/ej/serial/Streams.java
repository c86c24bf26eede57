/*
 * Immutable pair returned by a backend, so the input and output are always replaced together.
 */
package ej.serial;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The input and output streams of a backend, handed out together.
 */
class Streams {

	final InputStream in;
	final OutputStream out;

	Streams(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

}
