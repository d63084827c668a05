/*
 * Collects bytecode edits per method and renders them as the Java source of a subclass of
 * AbstractModifier whose transform method applies them with the ASM tree API. There are two kinds
 * of edit: blocks of statement strings to insert after an instruction index, and instruction
 * indices to delete. addBlock and addInstructionToDelete fill two maps. addSupressMethodCallBlock
 * and addMethodCallBlock build the statement strings and feed those two. generateClass then reads
 * both maps, emitting one if-branch per class and one scope per method. Deletions are emitted only
 * for methods that also have at least one block, because generation walks the block map.
 */
package de.milanix.cs.st.tautoko.completion;

import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.asm.MyType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.objectweb.asm.Type;

/**
 * The BasicModifierGenerator class is used to specify the file to modify and
 * the changes that need to be performed. The BasicModifierGenerator can be used to
 * generate the source of a modifier class that transforms the bytes of the
 * instrumented classes.
 */
public class BasicModifierGenerator {

	/**
	 * Each entry becomes one "import X;" line in insertion order; duplicates are not filtered.
	 */
	private List<String> importedClasses;

	/**
	 * Map from class name to a map from methodIdentifier to a list of
	 * InstrumentBlocks for that method
	 */
	private Map<String, Map<MethodIdentifier, List<InstrumentBlock>>> blocks;
	/**
	 * Used in the generated class header and passed on to the resulting JavaClass.
	 */
	private String modifierClassName;
	/**
	 * Becomes the generated package declaration; the one-argument constructor uses
	 * DEFAULT_PACKAGE.
	 */
	private String modifierPackageName;
	/**
	 * Indices of instructions to delete, per instrumented method.
	 */
	private Map<MethodIdentifier, Set<Integer>> instructionsToDelete;

	/**
	 * Also imported with a wildcard by every generated class, whatever package the modifier itself
	 * is placed in.
	 */
	private static final String DEFAULT_PACKAGE = "de.milanix.cs.st.tautoko.instrument";

	public BasicModifierGenerator(String modifierClassName) {
		this(modifierClassName, DEFAULT_PACKAGE);
	}

	public BasicModifierGenerator(String modifierClassName, String modifierPackageName) {
		this.modifierClassName = modifierClassName;
		this.modifierPackageName = modifierPackageName;
		importedClasses = new Vector<String>();
		blocks = new HashMap<String, Map<MethodIdentifier, List<InstrumentBlock>>>();
		instructionsToDelete = new HashMap<MethodIdentifier, Set<Integer>>();
		// The generated body names ClassWriter, tree node classes and ASMTreeUtilities
		// unqualified, so these imports must exist before generateClass runs.
		addDefaultImports();
	}

	private void addDefaultImports() {
		importedClasses.add(DEFAULT_PACKAGE + ".*");
		importedClasses.add("org.objectweb.asm.ClassWriter");
		importedClasses.add("org.objectweb.asm.tree.*");
		importedClasses.add("de.milanix.cs.st.adabu.util.asm.ASMTreeUtilities");
	}

	public Set<String> getInstrumentedClassNames() {
		// Read-only view of the live key set, so it reflects blocks added after this call.
		return Collections.unmodifiableSet(blocks.keySet());
	}

	/**
	 * The per-class and per-method containers are created on first use. Blocks keep their call
	 * order, and that order later numbers the insertPosition0, insertPosition1 variables. The
	 * array is stored as passed, not copied.
	 */
	public void addBlock(MethodIdentifier methodToInstrument, String[] instructions, int insertPosition) {
		String className = methodToInstrument.getClassName();
		Map<MethodIdentifier, List<InstrumentBlock>> classBlocks = blocks.get(className);

		if (classBlocks == null) {
			classBlocks = new HashMap<MethodIdentifier, List<InstrumentBlock>>();
			blocks.put(className, classBlocks);
		}

		List<InstrumentBlock> methodBlocks = classBlocks.get(methodToInstrument);
		if (methodBlocks == null) {
			methodBlocks = new Vector<InstrumentBlock>();
			classBlocks.put(methodToInstrument, methodBlocks);
		}
		methodBlocks.add(new InstrumentBlock(instructions, insertPosition));
	}

	public void addInstructionToDelete(MethodIdentifier method, int instructionIndex) {
		if (!instructionsToDelete.containsKey(method)) {
			instructionsToDelete.put(method, new HashSet<Integer>());
		}
		// A Set, so recording the same index twice deletes that instruction only once.
		instructionsToDelete.get(method).add(instructionIndex);
	}

	private void appendImports(StringBuffer code) {
		for (String importClass : importedClasses) {
			code.append("import " + importClass + ";\n");
		}
		code.append("\n");
	}

	/**
	 * Generates the Java class for the configured transform.
	 */
	public JavaClass generateClass() {
		StringBuffer code = new StringBuffer();
		code.append("package " + modifierPackageName + ";\n\n");
		appendImports(code);
		code.append("public class " + modifierClassName + " extends AbstractModifier {\n");
		code.append("	@Override\n");
		code.append("	public byte[] transform(String className, byte[] bytes) {\n");

		// generate methods to transform specific types/methods

		for (String className : blocks.keySet()) {
			Map<MethodIdentifier, List<InstrumentBlock>> classBlocks = blocks.get(className);
			// one branch per class, in it one block per method, so every method of the class is modified
			code.append("		if (className.equals(\"" + className + "\")) {\n");
			// Each matching branch parses the incoming bytes into a fresh tree and serializes it
			// again at the end of the branch.
			code.append("			ClassNode classNode = ASMTreeUtilities.getClassNode(bytes);\n");
			for (MethodIdentifier methodToInstrument : classBlocks.keySet()) {
				List<InstrumentBlock> blocks = classBlocks.get(methodToInstrument);
				// Methods without recorded deletions get an empty set, so the deletion section is
				// skipped for them.
				Set<Integer> instructionsToDelete = this.instructionsToDelete.containsKey(methodToInstrument)
						? this.instructionsToDelete.get(methodToInstrument) : new HashSet<Integer>();

				// The braces scope method, instructions and insertPositionN per method, so several
				// methods of one class can reuse the same names.
				code.append("			{\n");
				code.append("			MethodNode method = ASMTreeUtilities.getMethod(classNode, \""
						+ methodToInstrument.getMethodName() + "\", \"" + methodToInstrument.getSignature() + "\");\n");
				code.append("			InsnList instructions = method.instructions;\n");

				// get insert point identifiers
				for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
					InstrumentBlock block = blocks.get(blockIndex);
					// All insert points are resolved to node references before any removal or
					// insertion, so the indices refer to the original list. For example, a block
					// at index 5 and a deletion at index 3 still land after the original fifth
					// instruction.
					code.append("			AbstractInsnNode insertPosition" + blockIndex + " = instructions.get("
							+ block.getInsertPosition() + ");\n");
				}

				// delete given instructions
				if (instructionsToDelete.size() > 0) {
					// Every node to delete is looked up before the first removal, for the same
					// reason; the HashSet's arbitrary iteration order is therefore harmless.
					int deleteCounter = 0;
					for (Integer deleteIndex : instructionsToDelete) {
						code.append("			AbstractInsnNode deletePosition" + deleteCounter + " = instructions.get("
								+ deleteIndex + ");\n");
						deleteCounter++;
					}
					for (int i = 0; i < deleteCounter; i++) {
						code.append("			instructions.remove(deletePosition" + i + ");\n");
					}
				}

				// insert blocks
				for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
					InstrumentBlock block = blocks.get(blockIndex);
					String[] instructions = block.getInstructions();

					// Inner braces give each block its own insertInstructions list.
					code.append("			{\n");
					code.append("				InsnList insertInstructions = new InsnList();\n");
					for (String instruction : instructions) {
						code.append("				" + instruction + "\n");
					}
					// ASM's InsnList.insert(node, list) places the list directly after that node.
					code.append("				instructions.insert(insertPosition" + blockIndex
							+ ", insertInstructions);\n");
					code.append("			}\n");
				}
				code.append("			}\n");
			}

			// return the changed class
			code.append("			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);\n");
			code.append("			classNode.accept(writer);\n");
			code.append("			return writer.toByteArray();\n");
			code.append("		}\n");
		}

		// the default return statement
		code.append("		return null;\n");
		code.append("	}\n");
		code.append("}\n");
		return new JavaClass(modifierPackageName, modifierClassName, code.toString());
	}

	protected String getClassNameFromType(MyType type) {
		assert type.isComplexType();
		// Strips the first and last character of an object descriptor, e.g. "Ljava/lang/String;"
		// gives "java/lang/String".
		return type.getTypeString().substring(1, type.getTypeString().length() - 1);
	}

	/**
	 * Replaces a call with a constant: it pops the arguments and any receiver, then pushes the
	 * callee's default return value. The block goes after the preceding instruction and the call
	 * itself is deleted. For an instance call with descriptor (IJ)Z it emits POP2 for J, then POP
	 * for I, POP for the receiver, and finally ICONST_0.
	 */
	public void addSupressMethodCallBlock(MethodIdentifier methodToInstrument, MethodInvocation invocation,
			int methodCallInstructionIndex, String comment) {

		MethodIdentifier identifier = invocation.getIdentifier();

		// the parameters need to be popped from the operand stack, the last one first; a long or
		// double takes POP2
		List<String> instructions = new Vector<String>();

		if (comment != null) {
			// The comment string becomes a // line inside the generated block.
			instructions.add("//" + comment);
		}

		Type[] argTypes = Type.getArgumentTypes(identifier.getSignature());
		for (int i = argTypes.length - 1; i >= 0; i--) {
			instructions.add("insertInstructions.add(new InsnNode(" + (argTypes[i].getSize() == 2 ? "POP2" : "POP") + "));");
		}
		if (!identifier.isStatic()) {
			// reference to object on stack
			instructions.add("insertInstructions.add(new InsnNode(POP));");
		}
		// For a void callee this yields NOP, leaving the stack as the deleted call would have.
		instructions.add(getLoadDefaultValueInstruction(identifier));

		// insert it right before the method call
		addBlock(methodToInstrument, instructions.toArray(new String[instructions.size()]),
				methodCallInstructionIndex - 1);

		// remove the method call instruction itself
		addInstructionToDelete(methodToInstrument, methodCallInstructionIndex);
	}

	/**
	 * Sums the slot sizes of the arguments only, without a receiver: "(IJLjava/lang/String;)V"
	 * gives 1 + 2 + 1 = 4.
	 */
	public static int getParameterStackHeight(String desc) {
		Type[] argTypes = Type.getArgumentTypes(desc);
		int effect = 0;
		for (Type argType : argTypes) {
			effect += argType.getSize();
		}
		return effect;
	}

	/**
	 * Adds two blocks. A DUP after the load keeps a copy of the loaded value. After the preceding
	 * call, the copy is cast to methodToCall's class, methodToCall is invoked on it virtually, and
	 * any result is popped, so the stack ends as it was.
	 */
	public void addMethodCallBlock(MethodIdentifier methodToInstrument, MethodIdentifier methodToCall,
			MethodIdentifier precedingMethodCall, int loadInstructionIndex, int methodCallInstructionIndex,
			String comment) {

		// insert it right after where the variable is loaded onto the stack
		List<String> instructions = new Vector<String>();
		instructions.add("insertInstructions.add(new InsnNode(DUP));");
		addBlock(methodToInstrument, instructions.toArray(new String[instructions.size()]), loadInstructionIndex);

		// insert it right after the method call
		instructions.clear();
		if (comment != null) {
			instructions.add("//" + comment);
		}
		// If the preceding call returned a value, it lies above the duplicated copy. SWAP brings
		// the copy back to the top; above a long or double DUP2_X1 and POP2 do so.
		if (precedingMethodCall.isFunction()) {
			if (Type.getReturnType(precedingMethodCall.getSignature()).getSize() == 2) {
				// Trace with the copy under a long: copy,long becomes long,copy,long after
				// DUP2_X1, then long,copy after POP2.
				instructions.add("insertInstructions.add(new InsnNode(DUP2_X1));");
				instructions.add("insertInstructions.add(new InsnNode(POP2));");
			} else {
				instructions.add("insertInstructions.add(new InsnNode(SWAP));");
			}
		}
		// The copy's static type is whatever was loaded, so it is cast to the owner class before
		// INVOKEVIRTUAL.
		instructions.add("insertInstructions.add(new TypeInsnNode(CHECKCAST, \"" + methodToCall.getClassName()
				+ "\"));");
		instructions.add("insertInstructions.add(new MethodInsnNode(INVOKEVIRTUAL, \"" + methodToCall.getClassName()
				+ "\" , \"" + methodToCall.getMethodName() + "\" , \"" + methodToCall.getSignature() + "\"));");
		// need to pop return value from stack if it is non-void
		if (methodToCall.isFunction()) {
			instructions.add("insertInstructions.add(new InsnNode("
					+ (Type.getReturnType(methodToCall.getSignature()).getSize() == 2 ? "POP2" : "POP") + "));");
		}

		addBlock(methodToInstrument, instructions.toArray(new String[instructions.size()]), methodCallInstructionIndex);
	}

	/**
	 * Builds a push of zero or null followed by the matching return opcode. B, S, C and Z share
	 * the int form, void yields a bare RETURN, and any other descriptor throws.
	 */
	public List<String> getReturnDefaultValueInstructions(MethodIdentifier identifier) {
		List<String> instructions = new Vector<String>();
		String returnType = identifier.getReturnType();
		if (returnType.equals("V")) {
			instructions.add("insertInstructions.add(new InsnNode(RETURN));");
		}
		else if (returnType.startsWith("L") || returnType.startsWith("[")) {
			instructions.add("insertInstructions.add(new InsnNode(ACONST_NULL));");
			instructions.add("insertInstructions.add(new InsnNode(ARETURN));");
		}
		else if (returnType.equals("I") || returnType.equals("B") || returnType.equals("S") ||
				returnType.equals("C") || returnType.equals("Z")) {// int
			instructions.add("insertInstructions.add(new InsnNode(ICONST_0));");
			instructions.add("insertInstructions.add(new InsnNode(IRETURN));");
		}
		else if (returnType.equals("J")) {

			instructions.add("insertInstructions.add(new InsnNode(LCONST_0));");
			instructions.add("insertInstructions.add(new InsnNode(LRETURN));");
		}
		else if (returnType.equals("D")) {
			instructions.add("insertInstructions.add(new InsnNode(DCONST_0));");
			instructions.add("insertInstructions.add(new InsnNode(DRETURN));");
		}
		else if (returnType.equals("F")) {
			instructions.add("insertInstructions.add(new InsnNode(FCONST_0));");
			instructions.add("insertInstructions.add(new InsnNode(FRETURN));");
		}
		else {
			throw new UnsupportedOperationException("Unhandled return type " + returnType);
		}
		return instructions;
	}

	/**
	 * Same mapping as getReturnDefaultValueInstructions but only the push; void maps to NOP, so
	 * exactly one statement is always returned.
	 */
	public String getLoadDefaultValueInstruction(MethodIdentifier identifier) {
		String returnType = identifier.getReturnType();
		if (returnType.equals("V")) {
			return "insertInstructions.add(new InsnNode(NOP));";
		}
		else if (returnType.startsWith("L") || returnType.startsWith("[")) {// object
			return	"insertInstructions.add(new InsnNode(ACONST_NULL));";
		}
		else if (returnType.equals("I") || returnType.equals("B") || returnType.equals("S") ||
				returnType.equals("C") || returnType.equals("Z")) {// int
			return "insertInstructions.add(new InsnNode(ICONST_0));";
		}
		else if (returnType.equals("J")) {
			return "insertInstructions.add(new InsnNode(LCONST_0));";
		}
		else if (returnType.equals("D")) {
			return "insertInstructions.add(new InsnNode(DCONST_0));";
		}
		else if (returnType.equals("F")) {
			return "insertInstructions.add(new InsnNode(FCONST_0));";
		}
		else {
			throw new UnsupportedOperationException("Unhandled return type " + returnType);
		}
	}

	/**
	 * Union of the method keys of all classes; deletions recorded without blocks are not included.
	 */
	public Set<MethodIdentifier> getInstrumentedMethods() {
		Set<MethodIdentifier> result = new HashSet<MethodIdentifier>();
		for (String className : blocks.keySet()) {
			result.addAll(blocks.get(className).keySet());
		}
		return result;
	}

	public boolean hasBlocks() {
		// True once any block exists; recorded deletions alone do not count.
		if (blocks.size() > 0) {
			return true;
		}
		return false;
	}

	public String getModifierClassName() {
		return modifierClassName;
	}

	public void setModifierClassName(String modifierClassName) {
		// Takes effect only in later generateClass calls.
		this.modifierClassName = modifierClassName;
	}
}
