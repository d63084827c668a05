package de.milanix.cs.st.adabu.util.asm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Helpers on the ASM tree API. Positions are indexes into a method's InsnList, where labels, line
 * numbers and frames count as well; all callers must build the list with getClassNode, so that
 * the indexes agree.
 */
public class ASMTreeUtilities {

	/**
	 * Reads the class with its debug information and frames.
	 */
	public static ClassNode getClassNode(final byte[] classBytes) {
		final ClassNode classNode = new ClassNode();
		new ClassReader(classBytes).accept(classNode, 0);
		return classNode;
	}

	/**
	 * @return the first method with the given name and descriptor, or null.
	 */
	public static MethodNode getMethod(final ClassNode classNode, final String name,
			final String desc) {
		for (final Object method : classNode.methods) {
			final MethodNode methodNode = (MethodNode) method;
			if (methodNode.name.equals(name) && methodNode.desc.equals(desc)) {
				return methodNode;
			}
		}
		return null;
	}

	public static Map<MethodIdentifier, InsnList> getInstructionsForMethods(
			final ClassNode classNode) {
		final Map<MethodIdentifier, InsnList> result = new HashMap<MethodIdentifier, InsnList>();
		for (final Object method : classNode.methods) {
			final MethodNode methodNode = (MethodNode) method;
			result.put(new MethodIdentifier(classNode.name, methodNode.name, methodNode.desc,
					methodNode.access), methodNode.instructions);
		}
		return result;
	}

	/**
	 * Maps every node of the list to the source line of the nearest preceding line number entry,
	 * or to -1 before the first one.
	 */
	public static Map<AbstractInsnNode, Integer> getLineNumberMapping(
			final InsnList instructions) {
		final Map<AbstractInsnNode, Integer> result = new HashMap<AbstractInsnNode, Integer>();
		int line = -1;
		for (int i = 0; i < instructions.size(); i++) {
			final AbstractInsnNode instruction = instructions.get(i);
			if (instruction instanceof LineNumberNode) {
				line = ((LineNumberNode) instruction).line;
			}
			result.put(instruction, line);
		}
		return result;
	}

	/**
	 * The call with the given call site id (counted from 0), numbered as the trace numbers them:
	 * calls to java/lang/String* and to the Tracer are not counted. null if there is no such
	 * call.
	 */
	public static MethodInsnNode getCallSiteInstruction(final InsnList instructions,
			final int callSiteId) {
		int callSiteCounter = -1;
		for (int i = 0; i < instructions.size(); i++) {
			final AbstractInsnNode instruction = instructions.get(i);
			if (instruction instanceof MethodInsnNode) {
				final String owner = ((MethodInsnNode) instruction).owner;
				if (!owner.startsWith("java/lang/String")
						&& !owner.startsWith("java/lang/adabu/Tracer")) {
					callSiteCounter++;
					if (callSiteCounter == callSiteId) {
						return (MethodInsnNode) instruction;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The indexes of the method's line number entries in its instruction list, ascending.
	 */
	public static List<Integer> getLineNumberPositions(final MethodNode method) {
		final List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < method.instructions.size(); i++) {
			if (method.instructions.get(i) instanceof LineNumberNode) {
				result.add(i);
			}
		}
		return result;
	}
}
