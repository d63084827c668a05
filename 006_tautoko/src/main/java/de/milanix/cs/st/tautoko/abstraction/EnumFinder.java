package de.milanix.cs.st.tautoko.abstraction;

import de.milanix.cs.st.adabu.util.asm.ASMUtilities;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * Tries to find enum fields.
 */
public class EnumFinder implements Opcodes {
	/**
	 * Tries to find non-static enum fields of the given class and its superclasses to be considered for equivalence.
	 * 
	 * @throws IOException
	 *           in case of problems reading the class source
	 * @throws NoSuchElementException
	 *           in case no class or a superclass can be found
	 */
	public static List<FieldIdentifier> getNonStaticEnumFields(String className, ClassFileSource source) throws NoSuchElementException,
		IOException {

		List<FieldIdentifier> allFields = new Vector<FieldIdentifier>();

		// Walks the class and its superclasses using internal names with slashes. The walk stops
		// when no superclass name is returned, so fields declared in java/lang/Object are never
		// collected.
		while (className != null && !className.equals("java/lang/Object")) {

			ClassFile classFile = source.getClassForName(className);
			ClassReader classReader = new ClassReader(classFile.getClassBytes());

			// The anonymous visitor can only capture a final local, and className is reassigned at
			// the end of each pass.
			final String theClassName = className;

			// Only field declarations are needed, so method code, debug info and frames are
			// skipped when reading.
			classReader.accept(new ClassAdapter(new EmptyVisitor()) {

				@Override
				public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
					// Every field is recorded here, static or not; the filtering happens after the
					// whole hierarchy has been read.
					FieldIdentifier id = new FieldIdentifier(theClassName, name, desc, (access & ACC_STATIC) != 0);
					id.setAccess(access);
					allFields.add(id);
					return super.visitField(access, name, desc, signature, value);
				}

			}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

			className = ASMUtilities.getSuperClassName(classFile.getClassBytes());
		}

		List<FieldIdentifier> enumFields = new Vector<FieldIdentifier>();
		for (FieldIdentifier fieldIdentifier : allFields) {
			if (!fieldIdentifier.isStatic() && fieldIdentifier.getMyType().isComplexType()) {
				String type = getClassNameFromType(fieldIdentifier.getType());
				if (isEnumType(type, source)) {
					enumFields.add(fieldIdentifier);
				}
			}
		}

		return enumFields;
	}

	/**
	 * Removes the leading and trailing "L" and ";" (denoting an object type) of the parameter string.
	 */
	public static String getClassNameFromType(String type) {
		// Expects an object descriptor: "Ljava/lang/String;" gives "java/lang/String". A string
		// shorter than two characters throws.
		return type.substring(1, type.length() - 1);
	}

	/**
	 * Checks if the given class is an enum class, i.e. whether java.lang.Enum is among its superclasses. Classes that cannot be found
	 * are not considered enum classes.
	 * 
	 * @throws IOException
	 *           in case of problems reading the class source
	 */
	public static boolean isEnumType(String className, ClassFileSource source) throws IOException {
		try {
			// Ends at java/lang/Enum, java/lang/Object or a missing superclass name; each step
			// moves one class up.
			while (true) {
				ClassFile classFile = source.getClassForName(className);
				String superClassName = ASMUtilities.getSuperClassName(classFile.getClassBytes());
				if (superClassName == null) {
					return false;
				}
				if (superClassName.equals("java/lang/Enum")) {
					return true;
				} else if (superClassName.equals("java/lang/Object")) {
					// run out of superclass
					return false;
				} else {
					// go up the hierarchy
					className = superClassName;
				}
			}
		} catch (NoSuchElementException exception) {
			// A class that cannot be loaded anywhere on the chain counts as not an enum.
			return false;
		}
	}

	public static void main(String[] args) throws IOException {
		// args[0] is the class path to search.
		ClassPathClassFileSource source = new ClassPathClassFileSource(args[0]);
		List<FieldIdentifier> ids = EnumFinder.getNonStaticEnumFields("de/milanix/cs/st/tautoko/abstraction/Test", source);
		for (FieldIdentifier fieldIdentifier : ids) {
			System.out.println(fieldIdentifier);
		}
	}
}
