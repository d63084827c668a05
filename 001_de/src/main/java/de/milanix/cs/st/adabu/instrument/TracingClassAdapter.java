package de.milanix.cs.st.adabu.instrument;

import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.lang.adabu.Tracer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Rewrites every method with code to report its run to {@link Tracer}: start, parameters (slot
 * ids, 0 = this), call sites, object and array creation, field and array accesses, returns and
 * the normal or exceptional end. Methods and fields are registered in the Tracer's mappers under
 * their MethodIdentifier/FieldIdentifier strings.
 */
public class TracingClassAdapter extends ClassAdapter implements Opcodes {

	private static final String TRACER = "java/lang/adabu/Tracer";
	private static final String OBJECT = "Ljava/lang/Object;";

	private String className;
	/**
	 * the interfaces whose methods the class calls
	 */
	private final Set<String> interfaceOwners;

	public TracingClassAdapter(final ClassVisitor cv, final Set<String> interfaceOwners) {
		super(cv);
		this.interfaceOwners = interfaceOwners;
	}

	@Override
	public void visit(final int version, final int access, final String name,
			final String signature, final String superName, final String[] interfaces) {
		className = name;
		// frames are skipped, so versions that need them are lowered to Java 5
		super.visit((version & 0xFFFF) > V1_5 ? V1_5 : version, access, name, signature,
				superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(final int access, final String name, final String desc,
			final String signature, final String[] exceptions) {
		final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0) {
			return mv;
		}
		return new TracingMethodAdapter(mv, access, name, desc);
	}

	/**
	 * Call sites are numbered as ModelCompleter.getMethodCallPosition and
	 * ASMTreeUtilities.getCallSiteInstruction number them: calls to java/lang/String* and to the
	 * Tracer do not count.
	 */
	private static boolean isInstrumentedCallSite(final String owner) {
		return !owner.startsWith("java/lang/String") && !owner.startsWith(TRACER);
	}

	/**
	 * The parameter type of the Tracer overload taking a value of the given type.
	 */
	private static String tracerType(final Type type) {
		if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
			return OBJECT;
		}
		return type.getDescriptor();
	}

	private class TracingMethodAdapter extends GeneratorAdapter {

		private final int methodId;
		private final boolean isStatic;
		private final boolean isConstructor;
		private final Type[] argumentTypes;
		private final Type returnType;
		/**
		 * false in a constructor until its super (or this) constructor call returned; before,
		 * this is uninitialized and must not be passed to the Tracer.
		 */
		private boolean initialized;
		private int callSiteCounter = 0;
		private int newSiteCounter = 0;
		/**
		 * types and site ids of NEW instructions whose constructor call is still to come
		 */
		private final Stack<String> newTypes = new Stack<String>();
		private final Stack<Integer> newSites = new Stack<Integer>();
		/**
		 * one scratch local per store opcode
		 */
		private final Map<Integer, Integer> temps = new HashMap<Integer, Integer>();
		private final Label start = new Label();

		TracingMethodAdapter(final MethodVisitor mv, final int access, final String name,
				final String desc) {
			super(mv, access, name, desc);
			isStatic = (access & ACC_STATIC) != 0;
			isConstructor = name.equals("<init>");
			initialized = !isConstructor;
			argumentTypes = Type.getArgumentTypes(desc);
			returnType = Type.getReturnType(desc);
			methodId = Tracer.methodNameToIdMapper.add(new MethodIdentifier(className, name,
					desc, access).toString());
		}

		private void tracer(final String method, final String desc) {
			mv.visitMethodInsn(INVOKESTATIC, TRACER, method, desc);
		}

		private int temp(final Type type) {
			final int storeOpcode = type.getOpcode(ISTORE);
			Integer local = temps.get(storeOpcode);
			if (local == null) {
				local = newLocal(storeOpcode == ASTORE ? Type.getType(OBJECT)
						: storeOpcode == ISTORE ? Type.INT_TYPE : type);
				temps.put(storeOpcode, local);
			}
			return local;
		}

		@Override
		public void visitCode() {
			super.visitCode();
			push(methodId);
			if (isConstructor) {
				push(className);
				tracer("constructorStarted", "(ILjava/lang/String;)V");
			} else if (isStatic) {
				tracer("staticMethodStarted", "(I)V");
			} else {
				loadThis();
				tracer("dynamicMethodStarted", "(I" + OBJECT + ")V");
			}
			int slot = 0;
			if (!isStatic) {
				// a constructor passes this once it is initialized
				if (!isConstructor) {
					passThis();
				}
				slot = 1;
			}
			for (int i = 0; i < argumentTypes.length; i++) {
				push(slot);
				loadArg(i);
				tracer("parameterPassed", "(I" + tracerType(argumentTypes[i]) + ")V");
				slot += argumentTypes[i].getSize();
			}
			mark(start);
		}

		private void passThis() {
			push(0);
			loadThis();
			tracer("parameterPassed", "(I" + OBJECT + ")V");
		}

		@Override
		public void visitMethodInsn(final int opcode, final String owner, final String name,
				final String desc) {
			if (opcode != INVOKEINTERFACE && interfaceOwners.contains(owner)) {
				// the class is loaded unchanged
				throw new IllegalStateException("Call of interface method " + owner + "." + name
						+ desc + " needs Java 8 class files.");
			}
			final boolean isInit = opcode == INVOKESPECIAL && name.equals("<init>");
			final boolean isNewInit = isInit && !newTypes.isEmpty() && newTypes.peek().equals(owner);
			if (isNewInit) {
				// reported once the arguments are evaluated, so that the Tracer's claims of one
				// type (one per type and thread) never overlap in nested creations
				push(owner);
				push(newSites.peek());
				tracer("objectCreated", "(Ljava/lang/String;I)V");
			}
			if (isInstrumentedCallSite(owner)) {
				push(callSiteCounter++);
				tracer("traceCallSite", "(I)V");
			}
			final boolean superCall = isInit && !initialized && newTypes.isEmpty();
			// the object's claimed id is handed on to the super constructor's start
			final boolean registerSuper = superCall && !owner.equals(className);
			if (registerSuper) {
				push(className);
				push(owner);
				tracer("registerSuperConstructorCall",
						"(Ljava/lang/String;Ljava/lang/String;)V");
			}
			super.visitMethodInsn(opcode, owner, name, desc);
			if (superCall) {
				if (registerSuper) {
					push(owner);
					tracer("deregisterSuperConstructorCall", "(Ljava/lang/String;)V");
				}
				initialized = true;
				// binds this to the claimed id before any event carries it
				loadThis();
				push(className);
				tracer("updateObjectIdMap", "(" + OBJECT + "Ljava/lang/String;)V");
				passThis();
			} else if (isNewInit) {
				// the copy of the new object that NEW, DUP left on the stack
				dup();
				push(newTypes.pop());
				push(newSites.pop());
				tracer("objectInitialized", "(" + OBJECT + "Ljava/lang/String;I)V");
			}
		}

		@Override
		public void visitTypeInsn(final int opcode, final String type) {
			if (opcode == NEW) {
				newTypes.push(type);
				newSites.push(newSiteCounter++);
			}
			super.visitTypeInsn(opcode, type);
			if (opcode == ANEWARRAY) {
				arrayCreated("[" + Type.getObjectType(type).getDescriptor());
			}
		}

		@Override
		public void visitIntInsn(final int opcode, final int operand) {
			super.visitIntInsn(opcode, operand);
			if (opcode == NEWARRAY) {
				// T_BOOLEAN (4) to T_LONG (11)
				arrayCreated("[" + "ZCFDBSIJ".charAt(operand - T_BOOLEAN));
			}
		}

		@Override
		public void visitMultiANewArrayInsn(final String desc, final int dims) {
			super.visitMultiANewArrayInsn(desc, dims);
			arrayCreated(desc);
			if (dims > 1) {
				// the sub-arrays down to the last allocated dimension
				dup();
				push(desc.substring(1));
				push(dims - 2);
				tracer("addArraysRecursively", "([Ljava/lang/Object;Ljava/lang/String;I)V");
			}
		}

		private void arrayCreated(final String typeDesc) {
			dup();
			push(typeDesc);
			tracer("arrayCreated", "(" + OBJECT + "Ljava/lang/String;)V");
		}

		@Override
		public void visitFieldInsn(final int opcode, final String owner, final String name,
				final String desc) {
			final boolean isStaticField = opcode == GETSTATIC || opcode == PUTSTATIC;
			final boolean isRead = opcode == GETSTATIC || opcode == GETFIELD;
			if (!initialized && opcode == PUTFIELD) {
				// a field of the uninitialized this, set before the super constructor call
				super.visitFieldInsn(opcode, owner, name, desc);
				return;
			}
			final Type type = Type.getType(desc);
			final int fieldId = Tracer.fieldNameToIdMapper.add(new FieldIdentifier(owner, name,
					desc, isStaticField).toString());
			final int temp = temp(type);
			// the stack below the value: the target, or nothing for a static field
			if (isRead) {
				if (!isStaticField) {
					dup();
				}
				super.visitFieldInsn(opcode, owner, name, desc);
			}
			storeLocal(temp);
			if (isStaticField) {
				mv.visitInsn(ACONST_NULL);
			} else if (!isRead) {
				dup();
			}
			loadLocal(temp);
			push(fieldId);
			push(isStaticField);
			tracer(isRead ? "fieldRead" : "fieldWritten", "(" + OBJECT + tracerType(type)
					+ "IZ)V");
			loadLocal(temp);
			if (!isRead) {
				super.visitFieldInsn(opcode, owner, name, desc);
			}
		}

		@Override
		public void visitInsn(final int opcode) {
			if (opcode >= IALOAD && opcode <= SALOAD) {
				final Type type = arrayElementType(opcode - IALOAD);
				final int temp = temp(type);
				dup2();
				super.visitInsn(opcode);
				storeLocal(temp);
				loadLocal(temp);
				tracer("arrayRead", "(" + OBJECT + "I" + tracerType(type) + ")V");
				loadLocal(temp);
			} else if (opcode >= IASTORE && opcode <= SASTORE) {
				final Type type = arrayElementType(opcode - IASTORE);
				final int temp = temp(type);
				storeLocal(temp);
				dup2();
				loadLocal(temp);
				tracer("arrayModified", "(" + OBJECT + "I" + tracerType(type) + ")V");
				loadLocal(temp);
				super.visitInsn(opcode);
			} else if (opcode >= IRETURN && opcode <= RETURN) {
				if (opcode == RETURN) {
					tracer("functionReturned", "()V");
				} else {
					if (returnType.getSize() == 2) {
						dup2();
					} else {
						dup();
					}
					// boolean, byte, char and short results are reported as int
					final String valueType = returnType.getSort() < Type.INT ? "I"
							: tracerType(returnType);
					tracer("functionReturned", "(" + valueType + ")V");
				}
				push(methodId);
				tracer(isStatic ? "staticMethodEnded" : "dynamicMethodEnded", "(I)V");
				super.visitInsn(opcode);
			} else {
				super.visitInsn(opcode);
			}
		}

		@Override
		public void visitMaxs(final int maxStack, final int maxLocals) {
			// catch-all handler after the method's own handlers: exceptional end, then rethrow
			final Label end = mark();
			dup();
			push(methodId);
			swap();
			tracer(isStatic ? "exStaticMethodEnd" : "exDynamicMethodEnd",
					"(ILjava/lang/Throwable;)V");
			mv.visitInsn(ATHROW);
			super.visitTryCatchBlock(start, end, end, null);
			super.visitMaxs(maxStack, maxLocals);
		}
	}

	/**
	 * Element types of the array load (and store) opcodes, in opcode order.
	 */
	private static Type arrayElementType(final int index) {
		return new Type[] { Type.INT_TYPE, Type.LONG_TYPE, Type.FLOAT_TYPE, Type.DOUBLE_TYPE,
				Type.getType(OBJECT), Type.BYTE_TYPE, Type.CHAR_TYPE, Type.SHORT_TYPE }[index];
	}
}
