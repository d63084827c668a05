package de.milanix.cs.st.adabu.util.source;

/**
 * The bytes of one class file.
 */
public class ClassFile {

	private final byte[] classBytes;

	public ClassFile(final byte[] classBytes) {
		this.classBytes = classBytes;
	}

	public byte[] getClassBytes() {
		return classBytes;
	}
}
