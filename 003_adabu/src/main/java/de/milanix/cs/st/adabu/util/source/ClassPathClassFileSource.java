package de.milanix.cs.st.adabu.util.source;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * The class files on a class path of directories and jar files, separated by
 * File.pathSeparator. The first entry holding a class wins. Missing entries are ignored, and JDK
 * classes are not part of the source.
 */
public class ClassPathClassFileSource implements ClassFileSource {

	private static final long serialVersionUID = 1L;

	/**
	 * Per class path entry, in order: a JarSource or the directory's File.
	 */
	private final ArrayList<Object> entries = new ArrayList<Object>();

	public ClassPathClassFileSource(final String classPath) throws IOException {
		for (final String element : classPath.split(File.pathSeparator)) {
			final File file = new File(element);
			if (file.isDirectory()) {
				entries.add(file);
			} else if (file.isFile()) {
				entries.add(new JarSource(new ZipFile(file), file));
			}
		}
	}

	public ClassFile getClassForName(final String className)
			throws NoSuchElementException, IOException {
		for (final Object entry : entries) {
			if (entry instanceof JarSource) {
				if (((JarSource) entry).containsClass(className)) {
					return ((JarSource) entry).getClassForName(className);
				}
			} else {
				final File classFile = new File((File) entry, className + ".class");
				if (classFile.isFile()) {
					return new ClassFile(FileUtils.readFileToByteArray(classFile));
				}
			}
		}
		throw new NoSuchElementException("Class " + className + " not found on the class path.");
	}

	/**
	 * Class files of all entries in class path order, directories walked recursively.
	 */
	public Iterator<ClassFile> getClassIterator() {
		final ArrayList<Iterator<ClassFile>> parts = new ArrayList<Iterator<ClassFile>>();
		for (final Object entry : entries) {
			if (entry instanceof JarSource) {
				parts.add(((JarSource) entry).getClassIterator());
			} else {
				final Iterator<File> files = FileUtils.listFiles((File) entry,
						new String[] { "class" }, true).iterator();
				parts.add(new Iterator<ClassFile>() {
					public boolean hasNext() {
						return files.hasNext();
					}

					public ClassFile next() {
						try {
							return new ClassFile(FileUtils.readFileToByteArray(files.next()));
						} catch (final IOException exception) {
							throw new UncheckedIOException(exception);
						}
					}
				});
			}
		}
		return new Iterator<ClassFile>() {
			private int part = 0;

			public boolean hasNext() {
				while (part < parts.size() && !parts.get(part).hasNext()) {
					part++;
				}
				return part < parts.size();
			}

			public ClassFile next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return parts.get(part).next();
			}
		};
	}
}
