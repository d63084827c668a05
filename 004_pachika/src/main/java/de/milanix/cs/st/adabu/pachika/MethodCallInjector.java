/*
 * Rewrites the bytecode of one named test class by inserting a call to bind on its acceptor field
 * into its testAnonymousBind method, and returns null for every other class.
 */
package de.milanix.cs.st.adabu.pachika;

import de.milanix.cs.st.adabu.pachika.instrument.AbstractModifier;
import de.milanix.cs.st.adabu.util.asm.ASMTreeUtilities;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Test class for manual instrumentation.
 *
 */
public class MethodCallInjector extends AbstractModifier {

	@Override
	public byte[] transform(String className, byte[] bytes) {
		// The name is compared in internal slash-separated form, so only this exact class is
		// rewritten; any other name falls through to the null return.
		if (className.equals("org/apache/mina/transport/AbstractBindTest")) {
			ClassNode classNode = ASMTreeUtilities.getClassNode(bytes);
			MethodNode method = ASMTreeUtilities.getMethod(classNode, "testAnonymousBind", "()V");
			
			InsnList instructions = method.instructions;
			// The new instructions are placed right after the node at index 15 of the method's
			// instruction list, so that spot shifts if the test method's body changes.
			AbstractInsnNode insertPosition1 = instructions.get(15);
			InsnList insertInstructions = new InsnList();
			// Loads this, reads the acceptor field declared as IoAcceptor and casts it to
			// BaseIoAcceptor so that its no-argument bind can be invoked virtually.
			insertInstructions.add(new VarInsnNode(ALOAD, 0));
			insertInstructions.add(new FieldInsnNode(GETFIELD, "org/apache/mina/transport/AbstractBindTest", "acceptor", "Lorg/apache/mina/common/IoAcceptor;"));
			insertInstructions.add(new TypeInsnNode(CHECKCAST, "org/apache/mina/common/support/BaseIoAcceptor"));
			insertInstructions.add(new MethodInsnNode(INVOKEVIRTUAL, "org/apache/mina/common/support/BaseIoAcceptor", "bind", "()V"));
			insertInstructions.add(new LdcInsnNode("wurst"));
			
			LabelNode label1 = new LabelNode();
			insertInstructions.add(label1);
			insertInstructions.add(new JumpInsnNode(1, label1));
			insertInstructions.add(new InsnNode(IRETURN));
			
			instructions.insert(insertPosition1, insertInstructions);
			
			// COMPUTE_MAXS and COMPUTE_FRAMES make the writer recompute stack sizes and stack map
			// frames, which the inserted instructions change.
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
			classNode.accept(writer);
			return writer.toByteArray();
		}
		return null;		
	}
}
