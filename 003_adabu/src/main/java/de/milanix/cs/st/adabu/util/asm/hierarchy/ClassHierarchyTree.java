package de.milanix.cs.st.adabu.util.asm.hierarchy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents a Java class hierarchy. It is implemented as a
 * Java-aware tree.
 * 
 * 
 */
public class ClassHierarchyTree implements Serializable {

	/**
	 * Mapping from class names to hierarchy tree nodes.
	 */
	private HashMap<String, ClassHierarchyTreeNode> classToNodeMap = null;

	/**
	 * All nodes belonging to classes that don't have a parent class.
	 */
	private HashSet<ClassHierarchyTreeNode> rootNodes = null;

	/**
	 * Used to quickly find out whether a class has been added to the hierarchy
	 * tree or not; XXX: maybe superfluous, but that's just a matter of memory
	 * consumption vs. cpu time which we don't care for here
	 */
	private HashSet<String> classesAdded = null;

	/**
	 * Maps from an interface name, to the nodes in the tree that implement the
	 * given interface.
	 */
	private HashMap<String, HashSet<ClassHierarchyTreeNode>> interfaceToImplementorsMap = null;

	/**
	 * Whether exceptions are thrown if problems occur during tree build.
	 */
	private boolean testCorrectness = false;

	/**
	 * <em>Internal method:</em> Creates a new, empty class hierarchy tree.
	 * 
	 * @param testCorrectness
	 *            denotes whether the tree is expected to be correct (i.e. no
	 *            class is added more than once, no cycles exist in the tree
	 *            etc.). If the parameter is <code>true</code>, exceptions will
	 *            be thrown if problems occur during tree build.
	 */
	public ClassHierarchyTree(boolean testCorrectness) {
		this.testCorrectness = testCorrectness;
		// All four collections are created here, so none of these fields is null after
		// construction.
		this.classToNodeMap = new HashMap<String, ClassHierarchyTreeNode>();
		this.rootNodes = new HashSet<ClassHierarchyTreeNode>();
		this.classesAdded = new HashSet<String>();
		this.interfaceToImplementorsMap = new HashMap<String, HashSet<ClassHierarchyTreeNode>>();
	}

	/**
	 * <em>Internal method:</em> Creates a new, empty class hierarchy tree.
	 */
	public ClassHierarchyTree() {
		this(false);
	}

	/**
	 * <em>Internal method:</em> Returns an iterator over all nodes of the tree.
	 * 
	 * @return an iterator over all nodes of the tree.
	 */
	public Iterator<ClassHierarchyTreeNode> getNodeIterator() {
		// Includes placeholder nodes created for superclasses whose own bytecode has not been
		// added. Order follows the HashMap, not insertion.
		return this.classToNodeMap.values().iterator();
	}

	/**
	 * <em>Internal method:</em> Returns an iterator over all root nodes of the
	 * tree.
	 * 
	 * @return an iterator over all root nodes of the tree.
	 */
	public Iterator<ClassHierarchyTreeNode> getRootNodeIterator() {
		return this.rootNodes.iterator();
	}

	/**
	 * <em>Internal method:</em> Returns the node in the hierarchy tree for
	 * which the given class name was provided.
	 * 
	 * @param className
	 *            internal notation (i.e. using slashes) of the name of the
	 *            class for which the node shall be returned.
	 * @return the tree node for the given class or null if either the class was
	 *         not loaded during tree creation or if the class name is erroneous
	 *         and not in internal notation (i.e. if the name still contains
	 *         dots).
	 * 
	 */
	public ClassHierarchyTreeNode getNodeForClass(String className) {
		return this.classToNodeMap.get(className);
	}

	/**
	 * <em>Internal method:</em> Returns whether a node for the given class has
	 * been created or not.
	 * 
	 * @param className
	 *            internal notation (i.e. using slashes!) of the name of the
	 *            class to test for.
	 * @return true iff a node for the given class exists in the hierarchy tree.
	 */
	public boolean hasBeenAdded(String className) {
		// Only names passed as className are recorded here. A class seen only as a superclass has
		// a node, so getNodeForClass finds it, but hasBeenAdded returns false.
		return this.classesAdded.contains(className);
	}

	/**
	 * <em>Internal method:</em> Returns an iterator over the internal names of
	 * all classes included in the class hierarchy tree.
	 * 
	 * @return an iterator over all classes included in the class hierarchy tree.
	 */
	public Iterator<String> getClassesInTreeIterator() {
		return this.classesAdded.iterator();
	}

	/**
	 * <em>Internal method:</em> Adds a new node with the name
	 * <code>className</code> to the hierarchy tree as a child of the node
	 * storing the class <code>superClassName</code>. All required intermediate
	 * nodes are automatically inserted into the tree as well, so that adding a
	 * class to a hierarchy is independent from any previous calls to this
	 * method. However, note that only the name of the class can automatically
	 * be inserted into the tree; any additional parameters that may be given
	 * will only be applied to the single node that is created for the given
	 * class, but not for any implicitely instantiated nodes.
	 * 
	 * @param className
	 *            the internally formatted name of the class represented by the
	 *            node. The correct structure of this parameter is crucial for
	 *            the correctness of the whole tree.
	 * @param superClassName
	 *            The internally formatted name of the parent class of the
	 *            <code>className</code> class.
	 * @param isInterface
	 *            denotes whether the node represents a class or an interface.
	 *            Note that cycles are only allowed between all nodes included
	 *            in the same interface.
	 * @param implementedInterfaces
	 *            The internally formatted names of all implemented interfaces
	 *            of the <code>className</code> class.
	 * @return the newly created node for <code>className</code>.
	 * @throws IllegalArgumentException
	 *             if <code>className</code> is already in the tree, or if a
	 *             loop is created in the tree by inserting the
	 *             <code>className</code> in combination with the
	 *             <code>superClassName</code> (except if a cycle between two
	 *             classes with the name <code>className</code> is created in
	 *             conjunction with an interface supertype).
	 */
	public ClassHierarchyTreeNode addNewNode(String className,
			String superClassName, boolean isInterface,
			String[] implementedInterfaces) throws IllegalArgumentException {

		// optimisically mark class as added; if exceptions are thrown below,
		// this is ok since the tree gets
		// inconsistent then and shouldn't be used anymore
		this.classesAdded.add(className);

		// test whether an node for the super class exists; if not, create
		// dummy parent for now (the real parent will be
		// set later when the bytecode for the super class is read)
		ClassHierarchyTreeNode superClassNode = this.classToNodeMap
				.get(superClassName);
		// The placeholder parent stays a root until its own class is added. It is given the
		// child's isInterface flag and interface array, since those are the only values at hand.
		if (superClassNode == null) {
			superClassNode = new ClassHierarchyTreeNode(null, superClassName,
					isInterface, implementedInterfaces);
			this.classToNodeMap.put(superClassName, superClassNode);
			this.rootNodes.add(superClassNode);
		}

		// test whether node has already been added; if yes, add parent to that
		// node
		ClassHierarchyTreeNode result = this.classToNodeMap.get(className);
		// The node exists because the class was met before, either as a placeholder superclass or
		// as a duplicate. It now takes the class's own flag and interfaces.
		if (result != null) {
			result.setTypeInformation(isInterface, implementedInterfaces);

			// test whether a parent node has already been set (in this case, we
			// came across the class previously &
			// and we need to take the tail and merge it with the current tree
			// -> more expensive operation!)
			ClassHierarchyTreeNode parentNode = result.getParentNode();

			// only manipulate tree if the parent class is not the
			// java.lang.Object class (-> ensures that the current node is NOT
			// the dummy root)
			if (!superClassNode.getClassName().equals("java/lang/Object")) {

				// set new parent node in the child node
				result.setParentNode(superClassNode);

				// if tree correctness should be tested, try to set the parent
				// node, and throw exception
				// if class already present under the new parent class
				if (testCorrectness)
					superClassNode.addChild(result);
				else {

					// test was not activated; simply try to add the class to
					// new parent (ignore duplicate classes - can be detected
					// after
					// tree construction anyway)
					try {
						// addChild throws only if a child with the same class name is already
						// present, in which case the children vector is left unchanged.
						superClassNode.addChild(result);
					} catch (IllegalArgumentException illArgExc) {
						// node was already contained under the new parent
						// class -> ignore; this is ok due to the fact
						// that the result was encountered at least twice
						// whereas the tree
						// building code ensures that all duplicate nodes are in
						// the same location in the tree
					}
				}

				// remove node from the previous parent node, or from the
				// root nodes if it had no parent (a class added again under
				// the same parent stays its child)
				if (parentNode == null)
					this.rootNodes.remove(result);
				else if (parentNode != superClassNode)
					parentNode.removeChild(result);
			}

		} else {

			// create new node and add it to the tree
			result = new ClassHierarchyTreeNode(superClassNode, className,
					isInterface, implementedInterfaces);
			// The constructor sets only the child's parent reference, so the parent's children
			// must be updated here as well. The call cannot throw: every child ever added is a
			// node already in classToNodeMap, and this className was not.
			superClassNode.addChild(result);
			this.classToNodeMap.put(className, result);
		}

		// if new class is not an interface, register all interfaces
		// implemented by the class (interfaces will be branched in at
		// their
		// respective super classes)
		if (!isInterface) {

			// mark class as implementing the given interface
			for (String interfaceName : implementedInterfaces) {
				// One set per interface name. Nodes compare by class name, so registering a
				// class twice leaves a single entry.
				HashSet<ClassHierarchyTreeNode> implementors = this.interfaceToImplementorsMap
						.get(interfaceName);
				if (implementors == null) {
					implementors = new HashSet<ClassHierarchyTreeNode>();
					this.interfaceToImplementorsMap.put(interfaceName,
							implementors);
				}
				implementors.add(result);
			}
		}

		// May be a node that existed before this call rather than a fresh one.
		return result;
	}

	/**
	 * <em>Internal method:</em> Returns all classes implementing / extending
	 * the interface with the given name. If no implementors exist, an empty
	 * string array is returned!
	 * 
	 * @param interfaceName
	 *            the (internal!) name of the requested interface.
	 * @return the (internal!) names of all classes that implement the given
	 *         class/interface (if no implementors exist or the interface name
	 *         is erroneously stated or if the interface is not contained in the
	 *         tree, an empty array is returned).
	 */
	public String[] getImplementorsOfInterface(String interfaceName) {

		// collect the names of all implementing classes in an array
		Vector<String> result = new Vector<String>();

		// Holds only classes that name the interface directly. Subclasses that inherit the
		// interface, and sub-interfaces, are not included.
		HashSet<ClassHierarchyTreeNode> implementors = this.interfaceToImplementorsMap
				.get(interfaceName);
		if (implementors != null) {

			// extract className from node without ClassFile instance and return
			// result
			for (ClassHierarchyTreeNode node : implementors)
				result.add(node.getClassName());

			// The array size matches the set size, because exactly one name was collected per
			// node.
			return result.toArray(new String[implementors.size()]);
		} else
			return new String[0];
	}
}
