/*
 * Reads class files with ASM visitors to answer questions about them: per-method maps from
 * instruction position to source line, the set of declared methods, the class, superclass and
 * interface names, slot sizes of type descriptors, and whether a class file's version and constant
 * pool suit ASM 3. Each method taking class bytes, apart from isReadableByAsm3, wraps them in its
 * own ClassReader and walks the whole class once, so results are built afresh on every call and
 * nothing is shared between calls.
 */
package de.milanix.cs.st.adabu.util.asm;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.EmptyVisitor;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * some utility methods for manipulating, reading and navigation bytecode with
 * asm-suite
 * 
 */
public class ASMUtilities implements Opcodes {

	/**
	 * checks if given method is static
	 * 
	 * @param identifier
	 *            method identifier
	 * @return true if static, else return false
	 */
	public static boolean isStatic(final MethodIdentifier identifier) {
		return isStatic(identifier.getAccess());
	}

	public static boolean isStatic(final int access) {
		// A nonzero masked value means the static flag is set; e.g. access 9 (public static) & 8
		// gives 8, so true, while 1 (public alone) gives 0, so false.
		if ((access & ACC_STATIC) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Parse a classfile and extract a mapping between bytecode index of methods
	 * to source code line number
	 * 
	 * @param bytes
	 *            a classfile
	 * @return Map between line numbers and bytecode indices
	 */
	public static Map<MethodIdentifier, Map<Integer, Integer>> getByteCodeIndexToLineMapping(
			final byte[] bytes) {
		final Map<MethodIdentifier, Map<Integer, Integer>> result = new HashMap<MethodIdentifier, Map<Integer, Integer>>();
		final ClassReader classReader = new ClassReader(bytes);

		// ClassReader calls visit before any visitMethod, so className is already set when the
		// method identifiers are built.
		classReader.accept(new ClassAdapter(new EmptyVisitor()) {
			private String className;

			@Override
			public MethodVisitor visitMethod(final int access,
					final String name, final String desc,
					final String signature, final String[] exceptions) {

				final MethodIdentifier identifier = new MethodIdentifier(
						className, name, desc, access);
				final CountingMethodVisitor countingVisitor = new CountingMethodVisitor(
						new EmptyVisitor());
				// The line map is stored before the method body is read; ClassReader then feeds
				// the body to the returned visitor, which fills this same map in place, so the
				// result is complete only after accept returns.
				result.put(identifier, countingVisitor.indexToLineMap);
				return countingVisitor;
			}

			@Override
			public void visit(final int version, final int access,
					final String name, final String signature,
					final String superName, final String[] interfaces) {
				className = name;
				super.visit(version, access, name, signature, superName,
						interfaces);
			}
		}, ClassReader.EXPAND_FRAMES);
		return result;
	}

	/**
	 * Numbers instructions in visit order and records for each the source line last announced by
	 * visitLineNumber. The key is the instruction's ordinal within the method, starting at 0, not
	 * its byte offset; labels, frames and line-number entries themselves are not counted.
	 */
	private static class CountingMethodVisitor extends MethodAdapter {

		private Map<Integer, Integer> indexToLineMap;
		private int byteCodeIndex = 0;
		/**
		 * Stays 0 for instructions that come before any line-number entry, e.g. in a method
		 * compiled without debug information.
		 */
		private int lineNumber = 0;

		public CountingMethodVisitor(final MethodVisitor mv) {
			super(mv);
			indexToLineMap = new HashMap<Integer, Integer>();
		}

		private void addEntryAndIncreaseCounter() {
			indexToLineMap.put(byteCodeIndex, lineNumber);
			byteCodeIndex++;
		}

		@Override
		public void visitFieldInsn(final int opcode, final String owner,
				final String name, final String desc) {

			addEntryAndIncreaseCounter();
			super.visitFieldInsn(opcode, owner, name, desc);
		}

		@Override
		public void visitIincInsn(final int varIndex, final int increment) {
			addEntryAndIncreaseCounter();
			super.visitIincInsn(varIndex, increment);
		}

		@Override
		public void visitInsn(final int opcode) {
			addEntryAndIncreaseCounter();
			super.visitInsn(opcode);
		}

		@Override
		public void visitIntInsn(final int opcode, final int operand) {

			addEntryAndIncreaseCounter();
			super.visitIntInsn(opcode, operand);
		}

		@Override
		public void visitJumpInsn(final int opcode, final Label label) {
			addEntryAndIncreaseCounter();
			super.visitJumpInsn(opcode, label);
		}

		@Override
		public void visitLdcInsn(final Object cst) {

			addEntryAndIncreaseCounter();
			super.visitLdcInsn(cst);
		}

		@Override
		public void visitLineNumber(final int line, final Label start) {
			// Applies to the instructions visited after this call, since a line-number entry marks
			// where a source line begins.
			lineNumber = line;
			super.visitLineNumber(line, start);
		}

		@Override
		public void visitLookupSwitchInsn(final Label dflt, final int[] keys,
				final Label[] labels) {

			addEntryAndIncreaseCounter();
			super.visitLookupSwitchInsn(dflt, keys, labels);
		}

		@Override
		public void visitMethodInsn(final int opcode, final String owner,
				final String name, final String desc) {
			addEntryAndIncreaseCounter();
			super.visitMethodInsn(opcode, owner, name, desc);
		}

		@Override
		public void visitMultiANewArrayInsn(final String desc, final int dims) {
			addEntryAndIncreaseCounter();
			super.visitMultiANewArrayInsn(desc, dims);
		}

		@Override
		public void visitTableSwitchInsn(final int min, final int max,
				final Label dflt, final Label[] labels) {

			addEntryAndIncreaseCounter();
			super.visitTableSwitchInsn(min, max, dflt, labels);
		}

		@Override
		public void visitTypeInsn(final int opcode, final String type) {
			addEntryAndIncreaseCounter();
			super.visitTypeInsn(opcode, type);
		}

		@Override
		public void visitVarInsn(final int opcode, final int varIndex) {
			addEntryAndIncreaseCounter();
			super.visitVarInsn(opcode, varIndex);
		}

	}

	/**
	 * retrieve the current position for our instrumentation code in the
	 * bytecode.
	 * 
	 * @param visitor
	 * @return
	 */
	public static int getCurrentBytecodePosition(final MethodVisitor visitor) {
		// The label is placed at the visitor's current point in the code, so its offset is the
		// byte position of the next instruction written. ASM only resolves that offset when the
		// label reaches a writer that emits code, so the visitor chain must end in one.
		final Label positionLabel = new Label();
		visitor.visitLabel(positionLabel);
		return positionLabel.getOffset();
	}

	/**
	 * displays bytecode as readable instructions, used mostly for debugging
	 * 
	 * @param classBytes
	 */
	public static void displayClass(final byte[] classBytes) {
		final ClassReader classReader = new ClassReader(classBytes);
		final TraceClassVisitor traceVisitor = new TraceClassVisitor(
				new PrintWriter(System.out));

		classReader.accept(traceVisitor, ClassReader.EXPAND_FRAMES);
	}

	/**
	 * Each of these three name getters parses the whole class again, so callers needing several
	 * values pay for several passes.
	 */
	public static String getSuperClassName(final byte[] classBytes) {
		final BaseClassAdapter adapter = new BaseClassAdapter(
				new EmptyVisitor());
		final ClassReader classReader = new ClassReader(classBytes);
		classReader.accept(adapter, ClassReader.EXPAND_FRAMES);
		return adapter.getSuperClassName();
	}

	public static String getClassName(final byte[] classBytes) {
		final BaseClassAdapter adapter = new BaseClassAdapter(
				new EmptyVisitor());
		final ClassReader classReader = new ClassReader(classBytes);
		classReader.accept(adapter, ClassReader.EXPAND_FRAMES);
		return adapter.getClassName();
	}

	public static String[] getInterfaces(final byte[] classBytes) {
		final BaseClassAdapter adapter = new BaseClassAdapter(
				new EmptyVisitor());
		final ClassReader classReader = new ClassReader(classBytes);
		classReader.accept(adapter, ClassReader.EXPAND_FRAMES);
		return adapter.getInterfaces();
	}

	public static Set<MethodIdentifier> getAllMethods(final byte[] bytes) {
		final Set<MethodIdentifier> result = new HashSet<MethodIdentifier>();
		final ClassReader classReader = new ClassReader(bytes);

		// Records each declared method, including constructors and static initialisers, with the
		// internal class name and its access flags.
		classReader.accept(new ClassAdapter(new EmptyVisitor()) {
			private String className;

			@Override
			public void visit(final int version, final int access,
					final String name, final String signature,
					final String superName, final String[] interfaces) {

				className = name;
			}

			@Override
			public MethodVisitor visitMethod(final int access,
					final String name, final String desc,
					final String signature, final String[] exceptions) {
				result.add(new MethodIdentifier(className, name, desc, access));
				return super.visitMethod(access, name, desc, signature,
						exceptions);
			}
		}, ClassReader.EXPAND_FRAMES);

		return result;
	}

	/**
	 * returns a number which specifies how many slots the given type occupies
	 * 
	 * @param typeString
	 * @return
	 */
	public static int getTypeSize(final String typeString) {
		// Sizes follow JVM slot counts: e.g. "J" (long) and "D" (double) give 2, "V" gives 0, and
		// descriptors such as "I" or "Ljava/lang/String;" give 1.
		final Type type = Type.getType(typeString);

		return type.getSize();

	}

	/**
	 * @return whether ASM 3 can read the class file: Java 8 or older (major version at bytes 6-7;
	 *         52 is Java 8) and free of the constant pool entries added in Java 7 (method handles,
	 *         method types, invokedynamic), which ASM 3 misreads instead of failing on them
	 */
	public static boolean isReadableByAsm3(final byte[] b) {
		// Reads the major version as a big-endian unsigned 16-bit value; e.g. bytes 0x00 0x34 give
		// 52 and pass, 0x00 0x35 give 53 and fail. The array must hold at least ten bytes for this
		// and the count below.
		if ((((b[6] & 0xFF) << 8) | (b[7] & 0xFF)) > 52) {
			return false;
		}
		// The constant pool count is one more than the number of slots used, since entry 0 is
		// never stored; hence the loop starts at 1 and index starts at the first tag byte, offset
		// 10.
		final int count = ((b[8] & 0xFF) << 8) | (b[9] & 0xFF);
		int index = 10;
		for (int i = 1; i < count; i++) {
			switch (b[index]) {
			case 1: // utf8
				// A utf8 entry is a tag, two length bytes and the data, so a length of 4 advances
				// index by 7.
				index += 3 + (((b[index + 1] & 0xFF) << 8) | (b[index + 2] & 0xFF));
				break;
			case 7: // class
			case 8: // string
				index += 3;
				break;
			case 3: // int
			case 4: // float
			case 9: // field, method, interface method, name and type
			case 10:
			case 11:
			case 12:
				index += 5;
				break;
			case 5: // long and double take two entries
			case 6:
				index += 9;
				// Skips the extra slot a long or double occupies so the loop counter stays aligned
				// with the entry count.
				i++;
				break;
			default:
				// Any other tag ends the scan with false; parsing cannot go on, because the length
				// of that entry is unknown here.
				return false;
			}
		}
		// Reached only when all pool entries carry one of the tags above; the rest of the class
		// file is not examined.
		return true;
	}
}
