package de.milanix.cs.st.tautoko.abstraction;

import de.milanix.cs.st.adabu.util.asm.ASMTreeUtilities;
import de.milanix.cs.st.adabu.util.asm.ASMUtilities;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * Determines fields that can only have a limited set of integer values assigned. It does not find boolean fields.
 */
public class LimitedStateFieldFinder implements Opcodes {

	/**
	 * @return the non-public, non-final integer fields declared in the given class or its superclasses that are assigned with
	 *         PUTFIELD somewhere in these classes and only ever with constant values.
	 * @throws IOException
	 *           in case the underlying source cannot be read
	 * @throws NoSuchElementException
	 *           in case some superclass cannot be found
	 */
	public static List<FieldIdentifier> getLimitedFields(String className, ClassFileSource source) throws NoSuchElementException,
		IOException {

		// Keyed by simple field name only. Superclasses are visited later, so a superclass field
		// replaces a subclass field of the same name.
		Map<String, FieldIdentifier> classFields = new HashMap<String, FieldIdentifier>();
		Set<FieldIdentifier> integerFields = new HashSet<FieldIdentifier>();
		Set<FieldIdentifier> usedIntegerFields = new HashSet<FieldIdentifier>();
		Set<FieldIdentifier> nonConstantFields = new HashSet<FieldIdentifier>();
		// The classes from className up, and every field they declare.
		List<String> hierarchy = new Vector<String>();
		Set<FieldIdentifier> declaredFields = new HashSet<FieldIdentifier>();

		String currentClassName = className;

		// All declarations across the hierarchy are gathered first, so that a PUTFIELD in a
		// subclass to a superclass field is recognised in the second pass.
		while (currentClassName != null && !currentClassName.equals("java/lang/Object")) {
			ClassFile classFile = source.getClassForName(currentClassName);
			byte[] currentClassBytes = classFile.getClassBytes();
			ClassNode classNode = ASMTreeUtilities.getClassNode(currentClassBytes);
			hierarchy.add(classNode.name);

			// first find all fields of type integer and non-public.
			for (Object obj : classNode.fields) {
				FieldNode fieldNode = (FieldNode) obj;
				FieldIdentifier fieldIdentifier = new FieldIdentifier(classNode.name, fieldNode.name, fieldNode.desc,
					(fieldNode.access & ACC_STATIC) != 0);
				fieldIdentifier.setAccess(fieldNode.access);
				// Every field is recorded, including public, final and static ones, because the
				// constant check needs the access flags of fields that are read.
				classFields.put(fieldNode.name, fieldIdentifier);
				declaredFields.add(fieldIdentifier);
				if (isNonPublicIntegerField(fieldNode)) {
					integerFields.add(fieldIdentifier);
				}
			}

			currentClassName = ASMUtilities.getSuperClassName(currentClassBytes);
		}

		currentClassName = className;

		// The second pass scans every method of the same classes for assignments.
		while (currentClassName != null && !currentClassName.equals("java/lang/Object")) {
			ClassFile classFile = source.getClassForName(currentClassName);

			byte[] currentClassBytes = classFile.getClassBytes();
			ClassNode classNode = ASMTreeUtilities.getClassNode(currentClassBytes);
			for (Object obj : classNode.methods) {
				MethodNode methodNode = (MethodNode) obj;
				InsnList instructions = methodNode.instructions;
				for (int i = 0; i < instructions.size(); i++) {
					AbstractInsnNode abstractInsnNode = instructions.get(i);
					if (abstractInsnNode instanceof FieldInsnNode) {
						FieldInsnNode fieldInsnNode = (FieldInsnNode) abstractInsnNode;
						if (fieldInsnNode.getOpcode() == PUTFIELD) {
							// PUTFIELD only writes instance fields, so the static flag is false.
							// The owner in the instruction is the class of the written reference,
							// e.g. the subclass for an inherited field; the field is the one the
							// nearest class from there up declares.
							FieldIdentifier putFieldIdentifier = new FieldIdentifier(fieldInsnNode.owner, fieldInsnNode.name,
								fieldInsnNode.desc, false);
							for (int h = hierarchy.indexOf(fieldInsnNode.owner); h >= 0 && h < hierarchy.size() - 1
								&& !declaredFields.contains(putFieldIdentifier); h++) {
								putFieldIdentifier = new FieldIdentifier(hierarchy.get(h + 1), fieldInsnNode.name, fieldInsnNode.desc, false);
							}
							if (integerFields.contains(putFieldIdentifier)) {
								usedIntegerFields.add(putFieldIdentifier);
								// A single non-constant assignment anywhere disqualifies the field
								// for good.
								if (!usesConstantValueForPut(instructions, fieldInsnNode, classFields, classNode.name)) {
									nonConstantFields.add(putFieldIdentifier);
								}
							}
						}
					}
				}

			}

			currentClassName = ASMUtilities.getSuperClassName(currentClassBytes);
		}
		// Fields that are never assigned with PUTFIELD are not returned at all.
		usedIntegerFields.removeAll(nonConstantFields);
		return new Vector<FieldIdentifier>(usedIntegerFields);
	}

	/**
	 * This is a heuristic and might not be reliable! Special cases may well occur and not be caught by this.
	 */
	private static boolean usesConstantValueForPut(InsnList instructions, FieldInsnNode fieldInsnNode,
		Map<String, FieldIdentifier> allFields, String className) {
		// Only the instruction directly before the PUTFIELD is inspected. For example, "this.state
		// = 3" ends in ICONST_3, PUTFIELD and counts as constant, and so do ICONST_M1, BIPUSH and
		// SIPUSH (e.g. -1, 10 or 1000).
		AbstractInsnNode abstractInsnNode = fieldInsnNode.getPrevious();
		// LDC pushes constant-pool values, such as an int like 100000.
		if (abstractInsnNode instanceof LdcInsnNode) {
			return true;
		}
		if (abstractInsnNode instanceof FieldInsnNode) {
			FieldInsnNode loadFieldInsnNode = (FieldInsnNode) abstractInsnNode;
			// A read field counts as constant only if it belongs to the class being scanned and is
			// final. This applies to both GETFIELD and GETSTATIC.
			if (loadFieldInsnNode.owner.equals(className)) {
				if (allFields.containsKey(loadFieldInsnNode.name)) {

					FieldIdentifier field = allFields.get(loadFieldInsnNode.name);
					if ((field.getAccess() & ACC_FINAL) != 0) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		if (abstractInsnNode instanceof InsnNode) {
			int opcode = abstractInsnNode.getOpcode();
			switch (opcode) {
				case ICONST_0:
				case ICONST_1:
				case ICONST_2:
				case ICONST_3:
				case ICONST_4:
				case ICONST_5:
				case ICONST_M1:
					return true;
			}
		}
		// BIPUSH and SIPUSH; the other IntInsnNode, NEWARRAY, pushes no int.
		if (abstractInsnNode instanceof IntInsnNode && abstractInsnNode.getOpcode() != NEWARRAY) {
			return true;
		}
		return false;
	}

	private static void displayClass(byte[] bytes) {

		// Prints the disassembled class to standard output.
		ClassReader cr = new ClassReader(bytes);
		TraceClassVisitor cv = new TraceClassVisitor(new PrintWriter(System.out));
		cr.accept(cv, ClassReader.EXPAND_FRAMES);
	}

	/**
	 * @return whether the given field node has the desc "I" and is neither public nor final.
	 */
	private static boolean isNonPublicIntegerField(FieldNode fieldNode) {
		// The descriptor "I" excludes boolean (Z), byte, short, char and long fields.
		if (fieldNode.desc.equals("I") && (fieldNode.access & ACC_PUBLIC) == 0 && (fieldNode.access & ACC_FINAL) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void main(String[] args) throws IOException {
		// args[0] is the path of a single class file.
		byte[] bytes = FileUtils.readFileToByteArray(new File(args[0]));
		displayClass(bytes);
	}
}
