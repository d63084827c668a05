package java.lang.adabu;

import java.io.OutputStream;

/**
 * The tracer's output stream: the byte format of java.io.DataOutputStream (big-endian, modified
 * UTF-8 with a two-byte length). It sits in java.lang.adabu next to the Tracer, which names it
 * without an import.
 */
public class DataOutputStream extends java.io.DataOutputStream {

	public DataOutputStream(final OutputStream out) {
		super(out);
	}
}
