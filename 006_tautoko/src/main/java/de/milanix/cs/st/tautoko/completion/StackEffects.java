/*
 * Computes the net change in operand-stack size, counted in slots, that a single ASM bytecode
 * instruction causes, positive when it pushes more than it pops.
 * getEffectOnStack(AbstractInsnNode) dispatches by node class to one overload per instruction
 * kind, and the method-call overload derives its result from the descriptor through
 * getParameterStackEffect. Long and double values count as two slots and all others as one.
 * Opcodes an overload does not list raise RuntimeException, while node classes the dispatcher does
 * not list count as zero; no state is kept, so calls may come in any order.
 */
package de.milanix.cs.st.tautoko.completion;

import de.milanix.cs.st.adabu.util.asm.ASMUtilities;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class StackEffects implements Opcodes {

	/**
	 * The first matching node class decides, and each overload receives the node cast to its
	 * concrete type; any other node class, such as a label, line number, frame or switch node,
	 * falls through to zero.
	 */
	public static int getEffectOnStack(AbstractInsnNode insn) {
		if (insn instanceof InsnNode)
			return getEffectOnStack((InsnNode) insn);
		if (insn instanceof FieldInsnNode)
			return getEffectOnStack((FieldInsnNode) insn);
		// does not change stack
		if (insn instanceof IincInsnNode)
			return 0;
		if (insn instanceof JumpInsnNode)
			return getEffectOnStack((JumpInsnNode) insn);
		if (insn instanceof IntInsnNode)
			return getEffectOnStack((IntInsnNode) insn);
		if (insn instanceof LdcInsnNode)
			return getEffectOnStack((LdcInsnNode) insn);
		if (insn instanceof MethodInsnNode)
			return getEffectOnStack((MethodInsnNode) insn);
		if (insn instanceof MultiANewArrayInsnNode)
			return getEffectOnStack((MultiANewArrayInsnNode) insn);
		if (insn instanceof TypeInsnNode)
			return getEffectOnStack((TypeInsnNode) insn);
		if (insn instanceof VarInsnNode)
			return getEffectOnStack((VarInsnNode) insn);
		// others are of no interest right now
		return 0;
	}

	/**
	 * Works from the descriptor alone, without any receiver: each argument subtracts its size and
	 * a non-void return adds its size, so "(IJ)Ljava/lang/String;" gives -1 - 2 + 1 = -2.
	 */
	public static int getParameterStackEffect (String desc) {
		// get effect on stack from number of parameters and return value
		Type[] argTypes = Type.getArgumentTypes(desc);
		Type returnType = Type.getReturnType(desc);
		int parameterReturnEffect = 0;
		for (Type t : argTypes) {
			// these are popped from stack
			parameterReturnEffect -= t.getSize();
		}
		// Void is recognised by comparing the descriptor with V, so a void method contributes only
		// its popped arguments.
		if (!returnType.getDescriptor().equals("V")) {
			// something is returned
			parameterReturnEffect += returnType.getSize();
		}
		return parameterReturnEffect;
	}
	
	/**
	 * With dims 3, three counts are popped and one reference is pushed: -3 + 1 = -2.
	 */
	public static int getEffectOnStack(MultiANewArrayInsnNode node) {
		// dims counts are popped, one array is pushed
		return -node.dims + 1;
	}
	
	/**
	 * Int, float and reference locals move one slot and long and double locals two, positive for
	 * loads and negative for stores; any other opcode on this node class throws.
	 */
	public static int getEffectOnStack(VarInsnNode insn) {
		int opCode = insn.getOpcode();
		switch (opCode) {
		case ALOAD:
			return 1;
		case LLOAD:
			return 2;
		case DLOAD:
			return 2;
		case FLOAD:
			return 1;
		case ASTORE:
			return -1;
		case LSTORE:
			return -2;
		case DSTORE:
			return -2;
		case FSTORE:
			return -1;
		case ILOAD:
			return 1;
		case ISTORE:
			return -1;
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * Only NEW grows the stack; the other three each pop one value and push one.
	 */
	public static int getEffectOnStack(TypeInsnNode insn) {
		int opCode = insn.getOpcode();
		switch (opCode) {
		case NEW:
			// pushes a reference on the stack
			return 1;
		case ANEWARRAY:
			// pops length, pushes reference on array
			return 0;
		case CHECKCAST:
			// pops and pushes
			return 0;
		case INSTANCEOF:
			// pops a reference, pushes an int
			return 0;
		default:
			throw new RuntimeException();
		}

	}

	/**
	 * The three instance-call opcodes also pop the receiver reference, hence the extra -1:
	 * descriptor (I)V gives -1 - 1 = -2 on INVOKEVIRTUAL but -1 on INVOKESTATIC, and other opcodes
	 * throw.
	 */
	public static int getEffectOnStack(MethodInsnNode insn) {
		int opCode = insn.getOpcode();
		int parameterReturnEffect = getParameterStackEffect(insn.desc);
		switch (opCode) {
		case INVOKEVIRTUAL:
		case INVOKESPECIAL:
		case INVOKEINTERFACE:
			return parameterReturnEffect - 1;
		case INVOKESTATIC:
			return parameterReturnEffect;
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * Long and double constants take two slots; other constants, class literals among them, take
	 * one. Any other constant type throws RuntimeException.
	 */
	public static int getEffectOnStack(LdcInsnNode insn) {
		if (insn.cst instanceof Integer)
			return 1;
		if (insn.cst instanceof Float)
			return 1;
		if (insn.cst instanceof Long)
			return 2;
		if (insn.cst instanceof Double)
			return 2;
		if (insn.cst instanceof String)
			return 1;
		// a class literal, also of an array class
		if (insn.cst instanceof Type)
			return 1;
		throw new RuntimeException();
	}

	/**
	 * Two-operand comparisons pop two one-slot values and single-operand tests pop one; GOTO and
	 * JSR are counted as zero, and other jump opcodes throw.
	 */
	public static int getEffectOnStack(JumpInsnNode insn) {
		int opCode = insn.getOpcode();
		switch (opCode) {
		case IF_ACMPEQ:
			return -2;
		case IF_ACMPNE:
			return -2;
		case IF_ICMPEQ:
			return -2;
		case IF_ICMPNE:
			return -2;
		case IF_ICMPGE:
			return -2;
		case IF_ICMPLT:
			return -2;
		case IF_ICMPLE:
			return -2;
		case IF_ICMPGT:
			return -2;
		case IFNE:
			return -1;
		case IFEQ:
			return -1;
		case IFNULL:
			return -1;
		case IFNONNULL:
			return -1;
		case IFGT:
			return -1;
		case IFLT:
			return -1;
		case IFGE:
			return -1;
		case IFLE:
			return -1;
		case JSR:
			return 0;
		case GOTO:
			return 0;
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * BIPUSH and SIPUSH each push one int, whatever the operand value; other opcodes throw.
	 */
	public static int getEffectOnStack(IntInsnNode insn) {
		int opCode = insn.getOpcode();
		switch (opCode) {
		case BIPUSH:
			return 1;
		case SIPUSH:
			return 1;
		case NEWARRAY:
			// pop length, push reference to array
			return 0;
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * Slot size comes from ASMUtilities.getTypeSize on the field descriptor, and instance accesses
	 * also pop the object reference; for a size of 2, GETFIELD gives 2 - 1 = 1 and PUTFIELD gives
	 * -(2 + 1) = -3.
	 */
	public static int getEffectOnStack(FieldInsnNode insn) {
		int opCode = insn.getOpcode();
		int size = ASMUtilities.getTypeSize(insn.desc);
		switch (opCode) {
		case GETSTATIC:
			return size;
		case GETFIELD:
			// pops the object reference
			return size - 1;
		case PUTFIELD:
			return -(size + 1);
		case PUTSTATIC:
			return -size;
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * Each case is slots pushed minus slots popped; for example, DASTORE pops an array reference,
	 * an index and a two-slot double, giving -4. Return instructions, ATHROW and any opcode not
	 * listed throw.
	 */
	public static int getEffectOnStack(InsnNode insn) {
		int opcode = insn.getOpcode();
		switch (opcode) {
		case NOP:
			return 0;
		case ACONST_NULL:
			return 1;
		case AALOAD:
			return -1;
		case AASTORE:
			return -3;
		case BALOAD:
			return -1;
		case BASTORE:
			return -3;
		case CALOAD:
			return -1;
		case CASTORE:
			return -3;
		// Pops reference and index (2) and pushes a two-slot double (2), a net of zero; LALOAD
		// works the same way.
		case DALOAD:
			return 0;
		case DASTORE:
			return -4;
		case DCONST_0:
		case DCONST_1:
			return 2;
		// Each variant adds one copy of the top slot, or two slots for the DUP2 forms, wherever
		// the copy is inserted.
		case DUP:
			return 1;
		case DUP_X1:
			return 1;
		case DUP_X2:
			return 1;
		case DUP2:
			return 2;
		case DUP2_X1:
			return 2;
		case DUP2_X2:
			return 2;
		case FALOAD:
			return -1;
		case FASTORE:
			return -3;
		case FCONST_0:
		case FCONST_1:
		case FCONST_2:
			return 1;
		case IALOAD:
			return -1;
		case IASTORE:
			return -3;
		case ICONST_0:
		case ICONST_1:
		case ICONST_2:
		case ICONST_3:
		case ICONST_4:
		case ICONST_5:
		case ICONST_M1:
			return 1;
		case LALOAD:
			return 0;
		case LASTORE:
			return -4;
		case LCONST_0:
		case LCONST_1:
			return 2;
		case POP:
			return -1;
		case POP2:
			return -2;
		case SALOAD:
			return -1;
		case SASTORE:
			return -3;
		case FADD:
		case IADD:
			return -1;
		case DADD:
		case LADD:
			return -2;
		case FSUB:
		case ISUB:
			return -1;
		case DSUB:
		case LSUB:
			return -2;
		case FMUL:
		case IMUL:
			return -1;
		case DMUL:
		case LMUL:
			return -2;
		case FDIV:
		case IDIV:
			return -1;
		case DDIV:
		case LDIV:
			return -2;
		case FREM:
		case IREM:
			return -1;
		case DREM:
		case LREM:
			return -2;
		case DNEG:
		case FNEG:
		case LNEG:
		case INEG:
			return 0;
		// ISHL pops 2 and pushes 1, while LSHL pops 3 (a long plus an int) and pushes 2, so both
		// give -1.
		case ISHL:
		case LSHL:
		case ISHR:
		case LSHR:
		case IUSHR:
		case LUSHR:
			// the shift distance is always an int
			return -1;
		case IAND:
		case IOR:
		case IXOR:
			return -1;
		case LAND:
		case LOR:
		case LXOR:
			return -2;
		case SWAP:
			return 0;
		case I2B:
		case I2C:
		case I2S:
			return 0;
		// Conversions count the width change: widening into long or double adds 1, narrowing from
		// them subtracts 1, and same-width conversions give 0.
		case I2F:
			return 0;
		case I2L:
			return 1;
		case I2D:
			return 1;
		case L2I:
			return -1;
		case L2F:
			return -1;
		case L2D:
			return 0;
		case F2I:
			return 0;
		case F2D:
			return 1;
		case F2L:
			return 1;
		case D2I:
			return -1;
		case D2F:
			return -1;
		case D2L:
			return 0;
		// Float compares pop two one-slot values and push an int (-1); LCMP and the double
		// compares pop four slots and push one (-3).
		case FCMPG:
		case FCMPL:
			return -1;
		case LCMP:
		case DCMPG:
		case DCMPL:
			return -3;
		case ARRAYLENGTH:
			return 0;
		// Both pop the object reference and push nothing.
		case MONITORENTER:
		case MONITOREXIT:
			return -1;
		default:
			throw new RuntimeException();
		}
	}

	
}
