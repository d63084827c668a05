/*
 * Collects the declared methods of each class from a class source into one map keyed by internal
 * class name. Each class is run through a fresh visitor that writes into that shared map. A class
 * name seen before keeps its first entry, and later classes with the same name add nothing.
 */
package de.milanix.cs.st.adabu.util.asm;

import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

/**
 * Extracts information about all methods of all classes, grouped by class
 * name.
 *
 *
 */
public class MethodInformationExtractor {

	public static HashMap<String, HashSet<MethodIdentifier>> extractMethods(
			final ClassFileSource source) {
		final HashMap<String, HashSet<MethodIdentifier>> result = new HashMap<String, HashSet<MethodIdentifier>>();

		final Iterator<ClassFile> iterator = source.getClassIterator();
		while (iterator.hasNext()) {
			final ClassFile classFile = iterator.next();
			final ClassReader classReader = new ClassReader(
					classFile.getClassBytes());
			// The rewritten class the writer produces is never read; it only ends the visitor
			// chain.
			final ClassWriter classWriter = new ClassWriter(
					ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
			final MyClassVisitor visitor = new MyClassVisitor(classWriter,
					result);
			// Each class gets a new visitor, so addData starts false for every class.
			classReader.accept(visitor, ClassReader.EXPAND_FRAMES);
		}

		return result;
	}

	private static class MyClassVisitor extends ClassAdapter {

		private HashMap<String, HashSet<MethodIdentifier>> data;

		/**
		 * True only when visit created the entry for this class; it guards visitMethod so that a
		 * repeated class name does not merge its methods into the earlier set.
		 */
		private boolean addData = false;
		private String className;

		public MyClassVisitor(final ClassVisitor cv,
				final HashMap<String, HashSet<MethodIdentifier>> data) {
			super(cv);
			this.data = data;
		}

		@Override
		public void visit(final int version, final int access,
				final String name, final String signature,
				final String superName, final String[] interfaces) {
			super.visit(version, access, name, signature, superName, interfaces);
			// Set before any visitMethod call, since ClassReader calls visit first.
			className = name;

			// class not seen yet, create entry and initialise data structure
			if (!data.containsKey(name)) {
				addData = true;
				data.put(name, new HashSet<MethodIdentifier>());
			}
		}

		@Override
		public MethodVisitor visitMethod(final int access,
				final String methodName, final String desc,
				final String signature, final String[] exceptions) {
			if (addData) {
				final HashSet<MethodIdentifier> identifiers = data
						.get(className);
				final MethodIdentifier identifier = new MethodIdentifier(
						className, methodName, desc, access);
				// The set drops identical identifiers, compared by class, name, descriptor and
				// access through their string form.
				identifiers.add(identifier);
			}

			return super.visitMethod(access, methodName, desc, signature,
					exceptions);
		}

	}
}
