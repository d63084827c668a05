/*
 * Stand-in for the typestate verifier that VerifierTester runs through -verifierCommand (an outside
 * program this project does not contain). It takes the arguments JFTADriver passes:
 *   --classfiles <dir|jar> (repeated) --specfiles <dir> --maxDepth N --unknownTransition error|ignore
 *   --loglevel L --testmethod slash/Class.name(desc) (repeated)
 * reads every typestate in the spec folder (GraphML as TypeStateGraphMLSerializer writes it; the graph
 * id names the class and its supertypes), and walks each test method's instructions in order. Objects
 * of a spec type that the method creates are followed through locals and the operand stack; each call
 * on one is checked against the typestate. A call that the typestate sends only to "ex" is reported
 * as [ERROR], a call it does not know as [WARN] when --unknownTransition is error. Each violation is
 * printed as JFTADriver parses it: "  N: [LEVEL]slash/Class@line, call stack [method]: ...".
 * It is a straight-line walk: branches and handlers are read in code order, objects from fields,
 * parameters or returns are not followed. Run by the script "verifier" beside it.
 */

import de.milanix.cs.st.tautoko.completion.StackEffects;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TypestateVerifier implements Opcodes {

	/** type name -> state -> "name(desc)" -> target states */
	static Map<String, Map<String, Map<String, Set<String>>>> specs = new HashMap<>();
	static List<String> classPath = new ArrayList<>();
	static boolean unknownIsError;
	static int violations;

	public static void main(String[] args) throws Exception {
		List<String> testMethods = new ArrayList<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			String option = args[i].trim();
			if (option.equals("--classfiles")) {
				classPath.add(args[i + 1]);
			} else if (option.equals("--specfiles")) {
				for (File spec : new File(args[i + 1]).listFiles()) {
					readSpec(spec);
				}
			} else if (option.equals("--unknownTransition")) {
				unknownIsError = args[i + 1].equals("error");
			} else if (option.equals("--testmethod")) {
				testMethods.add(args[i + 1]);
			}
		}
		for (String testMethod : testMethods) {
			int dot = testMethod.indexOf('.'), paren = testMethod.indexOf('(');
			check(testMethod.substring(0, dot), testMethod.substring(dot + 1, paren), testMethod.substring(paren));
		}
		System.out.println(violations + " violations.");
	}

	static void readSpec(File file) throws Exception {
		// a bare <graph> element is a document too; the namespace is not needed
		NodeList graphs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getElementsByTagName("graph");
		for (int g = 0; g < graphs.getLength(); g++) {
			Element graph = (Element) graphs.item(g);
			Map<String, Map<String, Set<String>>> transitions = new HashMap<>();
			NodeList edges = graph.getElementsByTagName("edge");
			for (int e = 0; e < edges.getLength(); e++) {
				Element edge = (Element) edges.item(e);
				Map<String, Set<String>> outgoing = transitions.computeIfAbsent(edge.getAttribute("source"), k -> new HashMap<>());
				for (String label : edge.getTextContent().trim().split("\\|")) {
					// slash/Class.name(desc)#access, with [init] for <init>
					String method = label.replace("[init]", "<init>").replaceAll("#\\d+$", "");
					method = method.substring(method.indexOf('.') + 1);
					outgoing.computeIfAbsent(method, k -> new HashSet<>()).add(edge.getAttribute("target"));
				}
			}
			for (String type : graph.getAttribute("id").split(" ")) {
				specs.put(type, transitions);
			}
		}
	}

	static ClassNode readClass(String name) throws Exception {
		for (String entry : classPath) {
			File file = new File(entry);
			byte[] bytes = null;
			if (file.isDirectory()) {
				File classFile = new File(file, name + ".class");
				if (classFile.exists()) {
					bytes = Files.readAllBytes(classFile.toPath());
				}
			} else if (file.exists()) {
				try (ZipFile zip = new ZipFile(file)) {
					if (zip.getEntry(name + ".class") != null) {
						try (InputStream in = zip.getInputStream(zip.getEntry(name + ".class"))) {
							bytes = in.readAllBytes();
						}
					}
				}
			}
			if (bytes != null) {
				ClassNode node = new ClassNode();
				new ClassReader(bytes).accept(node, 0);
				return node;
			}
		}
		throw new IllegalArgumentException("Class " + name + " not found");
	}

	static void check(String className, String methodName, String desc) throws Exception {
		MethodNode method = null;
		for (Object m : readClass(className).methods) {
			if (((MethodNode) m).name.equals(methodName) && ((MethodNode) m).desc.equals(desc)) {
				method = (MethodNode) m;
			}
		}
		// stack and locals hold object numbers (or null); objects map to their type and states
		List<Integer> stack = new ArrayList<>();
		Map<Integer, Integer> locals = new HashMap<>();
		Map<Integer, String> types = new HashMap<>();
		Map<Integer, Set<String>> states = new HashMap<>();
		int line = -1;
		for (int i = 0; i < method.instructions.size(); i++) {
			AbstractInsnNode insn = method.instructions.get(i);
			int opcode = insn.getOpcode();
			if (insn instanceof LineNumberNode) {
				line = ((LineNumberNode) insn).line;
			} else if (opcode == NEW) {
				types.put(i, ((TypeInsnNode) insn).desc);
				stack.add(i);
			} else if (opcode == ALOAD) {
				stack.add(locals.get(((VarInsnNode) insn).var));
			} else if (opcode == ASTORE) {
				locals.put(((VarInsnNode) insn).var, pop(stack));
			} else if (opcode == DUP) {
				stack.add(stack.isEmpty() ? null : stack.get(stack.size() - 1));
			} else if (opcode == SWAP) {
				Integer top = pop(stack), below = pop(stack);
				stack.add(top);
				stack.add(below);
			} else if (opcode == CHECKCAST || opcode == -1) {
				// leaves the stack as it is
			} else if (insn instanceof MethodInsnNode) {
				MethodInsnNode call = (MethodInsnNode) insn;
				for (Type argument : Type.getArgumentTypes(call.desc)) {
					for (int slot = 0; slot < argument.getSize(); slot++) {
						pop(stack);
					}
				}
				Integer receiver = opcode == INVOKESTATIC ? null : pop(stack);
				if (receiver != null && specs.containsKey(types.get(receiver))) {
					Map<String, Map<String, Set<String>>> spec = specs.get(types.get(receiver));
					Set<String> from = call.name.equals("<init>") ? Set.of("start") : states.get(receiver);
					if (from != null) {
						states.put(receiver, step(spec, from, call.name + call.desc, className, methodName, line));
					}
				}
				Type returned = Type.getReturnType(call.desc);
				for (int slot = 0; returned != Type.VOID_TYPE && slot < returned.getSize(); slot++) {
					stack.add(null);
				}
			} else {
				int effect;
				try {
					effect = StackEffects.getEffectOnStack(insn);
				} catch (RuntimeException unknown) {
					effect = 0;
				}
				for (; effect < 0; effect++) {
					pop(stack);
				}
				for (; effect > 0; effect--) {
					stack.add(null);
				}
			}
		}
	}

	/** @return the states after the call, or null when the object is no longer followed */
	static Set<String> step(Map<String, Map<String, Set<String>>> spec, Set<String> from, String call,
			String className, String methodName, int line) {
		Set<String> to = new HashSet<>();
		boolean known = false;
		for (String state : from) {
			Set<String> targets = spec.getOrDefault(state, Map.of()).get(call);
			if (targets != null) {
				known = true;
				for (String target : targets) {
					if (!target.equals("ex")) {
						to.add(target);
					}
				}
			}
		}
		if (known && to.isEmpty()) {
			report("ERROR", className, methodName, line, call + " raises an exception in state " + from);
		} else if (!known && unknownIsError) {
			report("WARN", className, methodName, line, call + " is unknown in state " + from);
		}
		return to.isEmpty() ? null : to;
	}

	static void report(String level, String className, String methodName, int line, String message) {
		System.out.println("  " + violations++ + ": [" + level + "]" + className + "@" + line + ", call stack ["
				+ methodName + "]: " + message);
	}

	static Integer pop(List<Integer> stack) {
		return stack.isEmpty() ? null : stack.remove(stack.size() - 1);
	}
}
