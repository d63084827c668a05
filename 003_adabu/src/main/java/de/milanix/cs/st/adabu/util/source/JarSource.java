package de.milanix.cs.st.adabu.util.source;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * The class files of one jar (or zip) file. The open ZipFile is not serialized; it is reopened
 * from the file when needed.
 */
public class JarSource implements ClassFileSource {

	private static final long serialVersionUID = 1L;

	private transient ZipFile zipFile;
	private final File file;

	/**
	 * @param zipFile the opened jar.
	 * @param file the same jar, kept to reopen it after deserialization.
	 */
	public JarSource(final ZipFile zipFile, final File file) {
		this.zipFile = zipFile;
		this.file = file;
	}

	private synchronized ZipFile getZipFile() throws IOException {
		if (zipFile == null) {
			zipFile = new ZipFile(file);
		}
		return zipFile;
	}

	public ClassFile getClassForName(final String className)
			throws NoSuchElementException, IOException {
		final ZipEntry entry = getZipFile().getEntry(className + ".class");
		if (entry == null) {
			throw new NoSuchElementException("Class " + className + " not found in " + file);
		}
		return read(entry);
	}

	public boolean containsClass(final String className) throws IOException {
		return getZipFile().getEntry(className + ".class") != null;
	}

	private ClassFile read(final ZipEntry entry) throws IOException {
		final InputStream input = getZipFile().getInputStream(entry);
		try {
			return new ClassFile(IOUtils.toByteArray(input));
		} finally {
			input.close();
		}
	}

	/**
	 * Reads each class file when it is reached; a read error is thrown as UncheckedIOException.
	 */
	public Iterator<ClassFile> getClassIterator() {
		final Enumeration<? extends ZipEntry> entries;
		try {
			entries = getZipFile().entries();
		} catch (final IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return new Iterator<ClassFile>() {

			private ZipEntry next = findNext();

			private ZipEntry findNext() {
				while (entries.hasMoreElements()) {
					final ZipEntry entry = entries.nextElement();
					if (entry.getName().endsWith(".class")) {
						return entry;
					}
				}
				return null;
			}

			public boolean hasNext() {
				return next != null;
			}

			public ClassFile next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				try {
					return read(next);
				} catch (final IOException exception) {
					throw new UncheckedIOException(exception);
				} finally {
					next = findNext();
				}
			}
		};
	}
}
