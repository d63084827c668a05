package de.milanix.cs.st.adabu.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads one object as a plain Java serialization stream.
 */
public class ObjectReaderWriter<T> {

	public void write(final T object, final File file) throws IOException {
		final ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
		try {
			output.writeObject(object);
		} finally {
			output.close();
		}
	}

	/**
	 * A missing class of the stored object is reported as an IOException.
	 */
	@SuppressWarnings("unchecked")
	public T read(final File file) throws IOException {
		final ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
		try {
			return (T) input.readObject();
		} catch (final ClassNotFoundException noSuchClass) {
			throw new IOException("Unable to load class " + noSuchClass.getMessage(), noSuchClass);
		} finally {
			input.close();
		}
	}
}
