package de.milanix.cs.st.adabu.util.asm.hierarchy;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;

import java.io.Serializable;
import java.util.Iterator;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * This class builds class hierarchy trees for any set of class files.
 * 
 * 
 */
public class ClassHierarchyTreeBuilder extends ClassAdapter implements Opcodes,
		Serializable {

	/**
	 * The list of classes to analyze.
	 */
	private ClassFileSource source;

	/**
	 * References the class hierarchy tree that is built during the bytecode
	 * scan by the implemented {@link ClassVisitor} methods.
	 */
	private ClassHierarchyTree classHierarchyTree;

	/**
	 * A reference to the node in the tree that is currently visited (or null if
	 * no node was created for that class, or if the class is an interface).
	 */
	private ClassHierarchyTreeNode nodeOfCurrentClass = null;

	/**
	 * Kept even when no node is created, so that visitMethod can name the skipped class in its
	 * message.
	 */
	private String className;

	/**
	 * Creates a new {@link ClassHierarchyTreeBuilder} for analysing the given
	 * class files.
	 * 
	 * @param source
	 *            the bytecode of classes to include in the class hierarchy
	 *            tree.
	 */
	public ClassHierarchyTreeBuilder(ClassFileSource source) {
		// create visitor without underlying chaining visitors
		super(new EmptyVisitor());
		// The source is not read until buildHierarchyTree runs.
		this.source = source;
	}

	/**
	 * Builds the class hierarchy tree for the classes stored in the
	 * {@link ClassFileSource}.
	 * 
	 * @return reference to the generated {@link ClassHierarchyTree}-instance.
	 */
	public ClassHierarchyTree buildHierarchyTree() {

		// initialize a new class hierarchy tree for later use
		this.classHierarchyTree = new ClassHierarchyTree();

		// iterate over all class files and visit each of them
		Iterator<ClassFile> classFileIterator = this.source.getClassIterator();
		// Each call builds a new tree with the non-checking constructor, so duplicate classes in
		// the source are tolerated rather than throwing.
		while (classFileIterator.hasNext()) {

			// read the class file and let this builder visit it
			ClassFile classFile = classFileIterator.next();
			ClassReader reader = new ClassReader(classFile.getClassBytes());
			// Only the class header and method headers are used here. Method bodies go to the
			// EmptyVisitor.
			reader.accept(this, ClassReader.EXPAND_FRAMES);
		}

		return this.classHierarchyTree;
	}

	/**
	 * Receives the parsed data of the classfile like class name, superclass,
	 * implemented interfaces.
	 */
	@Override
	public void visit(int version, int access, String className,
			String signature, String superName, String[] interfaces) {

		this.className = className;
		// Cleared for every class, so methods of a skipped class are never attached to the
		// previous class's node. Skipped classes are those without superName, such as
		// java/lang/Object, and all interfaces. Because interfaces are excluded, the isInterface
		// argument passed below is always false.
		this.nodeOfCurrentClass = null;

		// don't analyse root object (no super class, and thus no valid dispatch
		// targets that could be linked to) and skip all interfaces (interfaces
		// cannot call any methods anyway, except defining some which must be
		// re-implemented in a derived class implementing the interface)
		if (className != null && superName != null
				&& (access & Opcodes.ACC_INTERFACE) == 0) {

			// add the class node to the hierarchy tree
			this.nodeOfCurrentClass = this.classHierarchyTree.addNewNode(
					className, superName,
					(access & Opcodes.ACC_INTERFACE) != 0, interfaces);
		}
	}

	/**
	 * Records every visited method in the hierarchy tree node of the current
	 * class.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String methodName,
			String desc, String signature, String[] exceptions) {

		// add a new method to the method map for every encountered method; but
		// only as long as a
		// node could be created for the current class (i.e. nodeOfCurrentClass
		// != null)
		if (this.nodeOfCurrentClass != null)
			this.nodeOfCurrentClass.getMethods().add(
					new MethodIdentifier(this.nodeOfCurrentClass
							.getClassName(), methodName, desc, access));
		else
			System.out.println("Unable to create hierarchy tree node for class "
					+ this.className + " .");

		// Returns the EmptyVisitor's method visitor, so the method body is ignored.
		return super.visitMethod(access, methodName, desc, signature,
				exceptions);
	}
}
