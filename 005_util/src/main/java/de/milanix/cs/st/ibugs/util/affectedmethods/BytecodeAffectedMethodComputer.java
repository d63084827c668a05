/*
 * Lists the methods of a bug's changed non-test classes whose bytecode differs between two jar
 * builds. main reads the bug from the repository, maps each changed source file to an internal
 * class name, loads that class from both jars and captures every method as a MethodNode through
 * MyClassVisitor. Methods with the same identifier in both builds are compared instruction by
 * instruction with the two equals overloads, and each one that differs is printed as
 * owner.nameDescriptor. Methods present in only one jar are never printed.
 */
package de.milanix.cs.st.ibugs.util.affectedmethods;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.JarSource;
import de.milanix.cs.st.ibugs.util.Util;
import de.milanix.cs.st.ibugs.util.xml.repository.Bug;
import de.milanix.cs.st.ibugs.util.xml.repository.BugRepository;
import de.milanix.cs.st.ibugs.util.xml.repository.FixedFileInformation;
import de.milanix.cs.st.ibugs.util.xml.repository.RepositoryParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.EmptyVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.xml.sax.SAXException;

public class BytecodeAffectedMethodComputer {

    /**
     * Expects exactly four positional arguments in this order; any other count prints the usage
     * and does nothing else. The jars are closed only when the loop completes without an
     * exception.
     */
    public static void main(String[] args) throws IOException, SAXException {

        if (args.length == 4) {
            String firstJarName = args[0];
            String secondJarName = args[1];
            File repositoryFile = new File(args[2]);
            String bugId = args[3];

            BugRepository repository = new BugRepository(RepositoryParser.parseRepository(repositoryFile));
            Bug bug = Util.getBug(bugId, repository);

            File firstFile = new File(firstJarName);
            File secondFile = new File(secondJarName);

            ZipFile firstJarFile = new ZipFile(firstFile);
            ZipFile secondJarFile = new ZipFile(secondFile);

            for (FixedFileInformation file : bug.getAllNonTestJavaFiles()) {
                // The condition reduces to !isChanged(), so only files marked changed go on, and
                // files that are only added are skipped.
                if (!file.isChanged() && !file.isAdded()
                        || !file.isChanged()) {
                    continue;
                }

                // The dotted class name becomes the slash-separated internal form, e.g.
                // org.mozilla.javascript.Parser becomes org/mozilla/javascript/Parser.
                File changedFile = new File(file.getFileName());
                String className = Util.getFullyQualifiedClassName(changedFile)
                        .replace('.', '/');

                JarSource firstSource = new JarSource(firstJarFile, firstFile);
                JarSource secondSource = new JarSource(secondJarFile,
                        secondFile);
                if (firstSource.containsClass(className)
                        && secondSource.containsClass(className)) {
                    ClassFile firstClass = firstSource
                            .getClassForName(className);
                    ClassFile secondClass = secondSource
                            .getClassForName(className);

                    HashMap<MethodIdentifier, MethodNode> firstClassMethods = getMethodCode(firstClass);
                    HashMap<MethodIdentifier, MethodNode> secondClassMethods = getMethodCode(secondClass);

                    // Identifiers include access flags, so a method whose modifiers changed is
                    // treated as absent from the second jar and is not printed.
                    for (MethodIdentifier identifier : firstClassMethods.keySet()) {
                            if (!secondClassMethods
                                    .containsKey(identifier)) {
                                continue;
                            }
                            MethodNode firstNode = firstClassMethods
                                    .get(identifier);
                            MethodNode secondNode = secondClassMethods
                                    .get(identifier);
                            if (!equals(firstNode, secondNode)) {
                                System.out.println(identifier.getClassName() + "."
                                        + identifier.getMethodName()
                                        + identifier.getSignature());
                            }
                        }
                    
                }
            }
            firstJarFile.close();
            secondJarFile.close();
        } else {
            System.out.println("Usage: <firstJar> <secondJar> <repositoryFile> <bugId>");
        }        
    }

	/**
	 * Lists of different length differ at once; otherwise both are walked in step, so the second
	 * iterator cannot run out. Because debug info is read, labels and line number entries count as
	 * instructions too.
	 */
	private static boolean equals(MethodNode firstNode, MethodNode secondNode) {
		if (firstNode.instructions.size() != secondNode.instructions.size()) {
			return false;
		}

		Iterator firstIterator = firstNode.instructions.iterator();
		Iterator secondIterator = secondNode.instructions.iterator();
		AbstractInsnNode firstInstruction, secondInstruction;

		while (firstIterator.hasNext()) {
			firstInstruction = (AbstractInsnNode) firstIterator.next();
			secondInstruction = (AbstractInsnNode) secondIterator.next();

			if (!equals(firstInstruction, secondInstruction)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Two instructions match when they are the same node class with equal opcode and type;
	 * operands are compared only for method calls (owner, name and descriptor). For every other
	 * node the operands are not looked at, so two LineNumberNodes for different lines count as
	 * equal, as do two loads of different constants.
	 */
	private static boolean equals(AbstractInsnNode firstInstruction,
			AbstractInsnNode secondInstruction) {

		if (!firstInstruction.getClass().getName()
				.equals(secondInstruction.getClass().getName())) {
			return false;
		}

		if (firstInstruction.getOpcode() != secondInstruction.getOpcode()
				|| firstInstruction.getType() != secondInstruction.getType()) {
			return false;
		}

		if (firstInstruction instanceof MethodInsnNode) {
			MethodInsnNode firstMethodInsn = (MethodInsnNode) firstInstruction;
			MethodInsnNode secondMethodInsn = (MethodInsnNode) secondInstruction;

			if (firstMethodInsn.owner.equals(secondMethodInsn.owner)
					&& firstMethodInsn.name.equals(secondMethodInsn.name)
					&& firstMethodInsn.desc.equals(secondMethodInsn.desc)) {
				return true;
			}

			return false;
		}

		return true;
	}

	private static HashMap<MethodIdentifier, MethodNode> getMethodCode(
			ClassFile classFile) {
		MyClassVisitor visitor = new MyClassVisitor();

		ClassReader reader = new ClassReader(classFile.getClassBytes());
		// Flag 0 keeps debug info, so label and line number nodes end up in each MethodNode's
		// instruction list.
		reader.accept(visitor, 0);

		return visitor.getIdentifierToNodeMap();
	}

	/**
	 * Same capture as in the lines computer: one MethodNode per method, keyed by class name,
	 * method name, descriptor and access flags, filled during one accept call.
	 */
	public static class MyClassVisitor extends ClassAdapter {

		private HashMap<MethodIdentifier, MethodNode> identifierToNodeMap = new HashMap<MethodIdentifier, MethodNode>();
		private String className;

		public MyClassVisitor() {
			super(new EmptyVisitor());
		}

		@Override
		public void visit(int version, int access, String name,
				String signature, String superName, String[] interfaces) {
			this.className = name;
		}

		/**
		 * The returned MethodNode receives the method's code from the reader; className was set
		 * earlier by visit.
		 */
		@Override
		public MethodVisitor visitMethod(int access, String methodName,
				String desc, String signature, String[] exceptions) {
			MethodIdentifier identifier = new MethodIdentifier(className,
					methodName, desc, access);
			MethodNode methodNode = new MethodNode(access, methodName, desc,
					signature, exceptions);

			identifierToNodeMap.put(identifier, methodNode);

			return methodNode;
		}

		public HashMap<MethodIdentifier, MethodNode> getIdentifierToNodeMap() {
			return identifierToNodeMap;
		}
	}
}
