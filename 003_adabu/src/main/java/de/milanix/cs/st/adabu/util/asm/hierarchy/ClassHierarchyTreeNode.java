package de.milanix.cs.st.adabu.util.asm.hierarchy;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Each class represents a single node in a class hierarchy tree as used by the
 * {@link ClassHierarchyTree}. Each node stores references to its parent and 
 * child nodes, and it defines which class it represents. Optional, it can 
 * store the methods defined in that class as well.  
 *  
 * 
 */
public class ClassHierarchyTreeNode implements Serializable {	

    /**
     * The parent node of the current node.
     */
    private ClassHierarchyTreeNode parentNode = null;
    /**
     * Internal class name (i.e. slash-separated package and class name).
     */
    private String className = null;
    /**
     * List of child nodes that are all derived from this node.
     */
    private Vector<ClassHierarchyTreeNode> children = null;
    /**
     * List of methods defined in the class of this node.
     */
    private Vector<MethodIdentifier> methods = null;
    /**
     * A reference to an array with names of all implemented interfaces of the given class (in internal notation).
     */
    private String[] implementedInterfaces;
    /**
     * States whether a node represents a class or an interface.
     */
    private boolean isInterface;    
    
    /**
     * Creates a new node in the class hierarchy tree and optionally assigns
     * the given parent (without actually adding the node to the parents children 
     * vector).
     * 
     * @param parentNode the parent of the current node. For the root node,
     * <code>null</code> must be passed.
     * @param className the (internalized!) name of the class that is represented
     * by this instance.
     * @param isInterface denotes whether the class represents an interface
     * (<code>true</code>) or not.
     * @param implementedInterfaces array with all internalized names of interfaces
     * implemented by the given class.
     */
    public ClassHierarchyTreeNode(ClassHierarchyTreeNode parentNode, String className, boolean isInterface, String[] implementedInterfaces) {

        // The node is not added to the parent's children here. The caller must also call addChild
        // on the parent.
        this.parentNode = parentNode;
        this.className = className;
        this.isInterface = isInterface;
        // The array is stored as given, without a copy.
        this.implementedInterfaces = implementedInterfaces;

        // children and methods are never null, so callers can iterate or add without null checks.
        this.children = new Vector<ClassHierarchyTreeNode>();

        this.methods = new Vector<MethodIdentifier>();
    }

    /**
     * Checks whether the current node represents a root node of the hierarchy
     * tree, i.e. whether it has no parent class.
     * 
     * @return <code>true</code> if the current node represents the root of the
     * hierarchy tree the node is contained in, and <code>false</code> otherwise.
     */
    public boolean isRootNode() {
        // Placeholder superclass nodes also report true until their own class is added with a
        // superclass.
        if (this.parentNode == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * <em>Internal method:</em> Returns the parent node of the current node.
     * 
     * @return the ClassHierarchyTreeNode-instance that represents the parent
     * class of the current instance. If the current instance represents the
     * tree's root node, returns <code>null</code>.
     */
    public ClassHierarchyTreeNode getParentNode() {
        return this.parentNode;
    }

    /**
     * <em>Internal method:</em> Sets the parent of the current node. The
     * children of the previous and the new parent node are not changed.
     * 
     * @param parentNode the new parent of the current node. If <code>null</code> 
     * is passed, the current node is transformed into a root node.
     */
    public void setParentNode(ClassHierarchyTreeNode parentNode) {
        // Changes only this reference. ClassHierarchyTree.addNewNode updates the old and new
        // parents' children separately.
        this.parentNode = parentNode;
    }

    /**
     * Returns the (fully qualified) name this node represents.
     * 
     * @return the fully-qualified name of the class represented by the current
     * node.
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * Returns an iterator over all child nodes.
     * 
     * @return an iterator over all child nodes of the current node. If no child
     * nodes exist, the returned iterator is not null but has no elements.
     */
    public Iterator<ClassHierarchyTreeNode> getChildIterator() {
        // The iterator runs over the live vector. Adding or removing children while iterating
        // makes the iterator fail.
        return this.children.iterator();
    }

    /**
     * <em>Internal method:</em> Removes the given node from the child-nodes vector.
     * The parent node of the node to remove <u>should also be updated</u>, if
     * possible! This method does not set the parent's reference to this node
     * to <code>null</code> automatically!
     * 
     * @param node the node to remove. If not contained in the children vector,
     * the children vector will simply <u>not change</u>.
     * @return <code>true</code> if the node was contained in the children vector
     * and was removed, and <code>false</code> otherwise.
     */
    public boolean removeChild(ClassHierarchyTreeNode node) {
        // Vector.remove compares with equals, so the first child with the same class name is
        // removed, even if it is a different instance.
        return this.children.remove(node);
    }

    /**
     * <em>Internal method:</em> Adds the given node to the child-nodes vector
     * of the current node. The parent node of the node to remove <u>should also
     * be updated</u>, if possible! This method does not set the parent's reference
     * to this node automatically (attention: this may leave the parent node in
     * an inconsistent state)!
     * 
     * @param child the node to add. 
     * @throws IllegalArgumentException if the child node was already included in
     * the children vector.
     */
    public void addChild(ClassHierarchyTreeNode child) throws IllegalArgumentException {
        // The duplicate check compares by class name, not identity, and scans the vector linearly.
        if (!this.children.contains(child)) {
            this.children.add(child);
        } else {
            throw new IllegalArgumentException("Child already present in node");
        }
    }

    /**
     * Checks for equality between the given object and the an object of type 
     * <code>ClassHierarchyTreeNode</code>. They are equal if they represent the 
     * same class (the node's hash code is derived from the class name as well).
     * The object does not have to be the <u>same</u> (or even a similar)
     * instance of the {@link ClassHierarchyTreeNode} class (e.g. different 
     * number or types of child nodes do not affect the equality result).
     * 
     * @param object the object to compare the current node against. Any type
     * except {@link ClassHierarchyTreeNode} or <code>null</code> will cause the
     * method to return <code>false</code>.
     * @return true iff <code>object</code> is not <code>null</code>, and 
     * <code>object</code> is an instance of <code>ClassHierarchyTreeNode</code>,
     * and both instances represent the same class.
     */
    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof ClassHierarchyTreeNode) {
            // className must not be null, because both equals and hashCode dereference it.
            return (((ClassHierarchyTreeNode) object).className.equals(this.className));
        } else {
            return false;
        }
    }

    /**
     * Returns the hashcode of the {@link #className}.
     * 
     *  @return the hash code of the {@link #className} String.
     */
    @Override
    public int hashCode() {
        return this.className.hashCode();
    }

    /**
     * Returns a reference to the methods of the node (i.e. class).
     * 
     * @return the a reference to the {@link #methods} variable (may be empty
     * if no methods were added to the list).
     */
    public Vector<MethodIdentifier> getMethods() {
        // Returns the live vector. ClassHierarchyTreeBuilder adds methods to it directly.
        return this.methods;
    }

    /**
     * Returns an array with the names of all implemented interfaces by the 
     * current class.
     * 
     * @return an array with the (internal!) names of all interfaces implemented
     * by the current class.
     */
    public String[] getImplementedInterfaces() {
        // Returns the stored array itself, so changes made through it affect this node.
        return this.implementedInterfaces;
    }

    /**
     * Sets whether the node is an interface, and its interfaces: a node made as a placeholder
     * superclass has its subclass's until its own class is added.
     */
    void setTypeInformation(boolean isInterface, String[] implementedInterfaces) {
        this.isInterface = isInterface;
        this.implementedInterfaces = implementedInterfaces;
    }

    /**
     * <em>Internal method:</em> Returns a boolean value indicating whether the 
     * current node represents a class or an interface.
     * 
     * @return true if the current node represents an interface, and false for
     * a class.
     */
    public boolean isInterface() {
    	return this.isInterface;
    }
    
    /**
     * Recursively searches a class hierarchy tree top-down and returns a list of all 
     * nodes that are subclasses of the current node (including all subclasses 
     * in between). The current class/node itself will NOT be included in the result.
     * 
     * @return a list of all nodes that are subclasses of the current node.
     */
    public Vector<ClassHierarchyTreeNode> getAllSubTypes() {    	
    	// Depth-first pre-order: each child comes right before its own subtree. For example, A
    	// with children B (child C) and D yields [B, C, D]. Recursion depth equals the subtree
    	// height, and a cycle in the child links would recurse without end.
    	Vector<ClassHierarchyTreeNode> result = new Vector<ClassHierarchyTreeNode>();
    	addSubTypes(result);
    	return result;    	
    }
    
    /**
     * <em>Internal method:</em> Adds all subtypes of the current node to the 
     * given list (recursively). They are appended to the list in the order they
     * are returned by the current node's child iterator (i.e. the order is 
     * insignificant!).
     * 
     * @param list the list in which all subtypes of the current node will be
     * inserted.
     */
    protected void addSubTypes(Vector<ClassHierarchyTreeNode> list) {
    	    	
    	for (ClassHierarchyTreeNode node : this.children) {
    		list.add(node);
    		node.addSubTypes(list);
    	}    	
    }
}
