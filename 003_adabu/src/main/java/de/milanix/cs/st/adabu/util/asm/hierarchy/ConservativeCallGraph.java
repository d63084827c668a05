package de.milanix.cs.st.adabu.util.asm.hierarchy;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.JarSource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * Call graph with one node per method and edges from caller to callee. For each call, edges go to
 * the static target and to every override found in subclasses. Edge data is always 0.
 */
public class ConservativeCallGraph implements Serializable {
	
	/**
	 * The only field set by the constructor. The hierarchy tree, graph and lookup map stay null
	 * until buildCallGraph runs.
	 */
	private ClassFileSource classFileSource;
	
	private ClassHierarchyTree classHierarchyTree;
	
	/**
	 * Visits a class and creates a {@link CallGraphMethodAnalyzer} for each of
	 * its methods.
	 */
	private class CallGraphClassAnalyzer extends ClassAdapter {

		/**
		 * The name of the visited class. Note that a MethodVisitor does not provide
		 * access to the class a method is contained in.
		 */
		private String className = null;
		
		public CallGraphClassAnalyzer() {
			super(new EmptyVisitor());
		}
		
		/**
		 * The visit method is needed to allow the visitMethod method to determine the class
		 * a given method belongs to. For further reference on the arguments please see the
		 * related ASM method documentation since they have been passed without any 
		 * preprocessing).
		 */
		@Override
		public void visit(int version, 
						  int access, 
						  String className, 
						  String signature, 
						  String superName, 
						  String[] interfaces) {									
			// ASM calls visit before any visitMethod, so className is set before method analyzers
			// are created.
			this.className = className;			
		}
		
		/**
		 * A new analyzer per method. Its identifier records the caller's class, name, descriptor
		 * and access flags.
		 */
		@Override
		public CallGraphMethodAnalyzer visitMethod(int access, 
												   String methodName, 
												   String desc, 
												   String signature, 
												   String[] exceptions) {			
			
			// create a utility class to identify all method invocation instructions
			return new CallGraphMethodAnalyzer(new MethodIdentifier(this.className, methodName, desc, access));								
		}		
	}
	
	/**
	 * Null until buildCallGraph runs. getCallGraph returns it as is.
	 */
	private Graph<MethodIdentifier, Integer> callGraph = null;
	
	/**
	 * Maps internal class names to the call graph nodes of their methods.
	 */
	private HashMap<String, Vector<GraphNode<MethodIdentifier, Integer>>> classNameToNodeMap = null;
	
	public ConservativeCallGraph(ClassFileSource classFileSource) {
		this.classFileSource = classFileSource;
	}
	
	/**
	 * <p>
	 * Builds a call graph for the bytecode of classes that were supplied while 
	 * creating the {@link ConservativeCallGraph} object. For the targets of
	 * virtual method calls, the underlying class hierarchy tree is used: all
	 * subclasses of the static type that define the called method are treated
	 * as potential targets for the virtual call.
	 * </p>
	 * <p>
	 * This is a very conservative approach (and therefore may produce a lot false positives),
	 * taking into account all method calls that are potentially done, instead of trying 
	 * to guess the call edges right at the code and therefore getting high false                                  
	 * negative rates. The resulting call graph can be used for later type analyses.
	 * </p>
	 * @throws IOException if the class files cannot be read.
	 */
	public void buildCallGraph() throws IOException {
		
		// create lookup table and call graph
		this.classNameToNodeMap = new HashMap<String, Vector<GraphNode<MethodIdentifier,Integer>>>();
		// Every call rebuilds the lookup map, graph and hierarchy tree from scratch.
		this.callGraph = new Graph<MethodIdentifier, Integer>();
		
		// create class hierarchy tree
		ClassHierarchyTreeBuilder hierarchyTreeBuilder = new ClassHierarchyTreeBuilder(this.classFileSource);
		this.classHierarchyTree = hierarchyTreeBuilder.buildHierarchyTree();
		
		// add all method nodes for all classes
		Iterator<ClassHierarchyTreeNode> nodeIterator = this.classHierarchyTree.getNodeIterator();
		while (nodeIterator.hasNext()) {
			
			ClassHierarchyTreeNode node = nodeIterator.next();
			
			// iterate over all methods and create nodes for them
			for (MethodIdentifier identifier : node.getMethods()) {
				
				// All method nodes are created before any class body is scanned, so callers
				// defined in the hierarchy already have nodes when edges are added.
				GraphNode<MethodIdentifier, Integer> callGraphNode = createNode(identifier);				
				
				// add created node for current class to lookup table
				getOrCreateMethodListForClass(node.getClassName()).add(callGraphNode);
			}
		}
		
		// Only classes with at least one recorded method are keys. Placeholder superclasses and
		// classes without methods are therefore not scanned for calls.
		for (String className : this.classNameToNodeMap.keySet()) {					

			try {
				// A class missing from the source is expected to surface as the
				// NoSuchElementException caught below.
				ClassFile classFile = this.classFileSource.getClassForName(className);
				
				// create class visitor
				ClassReader classReader = new ClassReader(classFile.getClassBytes());
				// Second pass over each class, this time visiting method bodies to find call
				// instructions.
				classReader.accept(new CallGraphClassAnalyzer(), ClassReader.EXPAND_FRAMES);

			} catch (NoSuchElementException noSuchElement) {

				// print message an continue with next class
				System.out.println("Warning: Unable to load bytecode for class " + className);
			}
		}				
	}
	
	/**
	 * Returns a reference to the list representing the given class.
	 * 
	 * @param className the (internally formatted!) name of the class for which 
	 * a method list shall be returned.
	 * @return a reference to the list of call graph nodes of all methods in the given class.
	 */
	protected Vector<GraphNode<MethodIdentifier, Integer>> getOrCreateMethodListForClass(String className) {							
		
		// The list is created on first use. Nodes are appended in the order their methods were
		// recorded.
		Vector<GraphNode<MethodIdentifier, Integer>> result = this.classNameToNodeMap.get(className);
		if (result == null) {
			result = new Vector<GraphNode<MethodIdentifier,Integer>>();
			this.classNameToNodeMap.put(className, result);
		}			
		
		return result;
	}
	
	/**
	 * Method for defining the type of callgraph-nodes that will be created and 
	 * included in the result graph.
	 * <p>
	 * Important: The data within the new node has to be set correctly.
	 * 
	 * @param identifier the identifier of the method that should be included
	 * in the new graph node.
	 * 
	 * @return a newly created {@link GraphNode} of the call graph.
	 */
	protected GraphNode<MethodIdentifier, Integer> createNode(MethodIdentifier identifier){
		// An override must still create the node in this.callGraph, because the method analyzer
		// looks callers and callees up there with getNodeForData.
		return this.callGraph.createNode(identifier);
	}	
	
	/**
	 * Utility class that takes care of the bytecode parsing within every single 
	 * method of all loaded classes.
	 * 
      */
	@SuppressWarnings("unused")
	// warning about superclass not being used is ok- this is just a class that
	// relieves the
	// {@link CallGraphClassAnalyzer} from dealing with the details of parsing
	// the <code>MethodVisitor</code> code
	private class CallGraphMethodAnalyzer extends MethodAdapter implements
			Opcodes {

		/**
		 * The method whose code is visited (i.e. the caller).
		 */
		private MethodIdentifier methodIdentifier = null;		
		
		/**
		 * @param methodIdentifier the method whose code is visited.
		 */
		public CallGraphMethodAnalyzer(MethodIdentifier methodIdentifier) {
			// no underlying visitor to forward calls to
			super(new EmptyVisitor());
			this.methodIdentifier = methodIdentifier;
		}

		/**
		 * The method as recorded for the class, with its access flags (identifiers compare them);
		 * access 0 if the class does not declare it, e.g. a library method.
		 */
		private MethodIdentifier getDeclaredMethod(String className, String name, String desc) {
			ClassHierarchyTreeNode node = ConservativeCallGraph.this.classHierarchyTree.getNodeForClass(className);
			if (node != null) {
				for (MethodIdentifier method : node.getMethods()) {
					if (method.getMethodName().equals(name) && method.getSignature().equals(desc)) {
						return method;
					}
				}
			}
			return new MethodIdentifier(className, name, desc, 0);
		}

		/**
		 * {@inheritDoc}
		 */		
		public void visitMethodInsn(int opCode, String owner, String name, String desc) {
			
			// if the opCode belongs to an interface method call instruction, test all
			// implementing classes
			if (opCode == INVOKEINTERFACE) {

				// test all classes implementing the interface against the given
				// instruction
				for (String implementorClassName : ConservativeCallGraph.this.classHierarchyTree.getImplementorsOfInterface(owner)) {

					// An interface call is replaced by a virtual call on each directly registered
					// implementor. Subclasses of those implementors are then reached through the
					// subtype search in that call. No edge is made to the interface method itself.
					this.visitMethodInsn(INVOKEVIRTUAL, implementorClassName, name, desc);
				}

				return;
			}
			
			// A call instruction carries no access flags; they are taken from the hierarchy.
			MethodIdentifier calleeMethodIdentifier = getDeclaredMethod(owner, name, desc);
			GraphNode<MethodIdentifier, Integer> callerMethodNode = ConservativeCallGraph.this.callGraph.getNodeForData(this.methodIdentifier);
			GraphNode<MethodIdentifier, Integer> calleeMethodNode = ConservativeCallGraph.this.callGraph.getNodeForData(calleeMethodIdentifier);

			// add node for called method if it isn't among the methods found in
			// the class hierarchy- this can happen if we are calling a library
			// function
			if (calleeMethodNode == null) {
				// Methods outside the scanned classes, such as library methods, get a node the
				// first time they are called.
				calleeMethodNode = ConservativeCallGraph.this.callGraph.createNode(calleeMethodIdentifier);
			}

			// get the hierarchy tree node of the class that is called at the current code location
			ClassHierarchyTreeNode hierarchyNode = ConservativeCallGraph.this.classHierarchyTree.getNodeForClass(owner);
			
			/* create call edge for every call directed to the static type of the method call
			 * target (i.e. vars of type "Object" will always call "Object" methods, though the 
			 * method may be overwritten by subclasses)
			 */
			if (!callerMethodNode.hasOutgoingEdgeToNode(calleeMethodNode)) {
				// At most one edge per caller and callee pair, however often the call occurs in
				// the method.
				ConservativeCallGraph.this.callGraph.createEdge(0, callerMethodNode, calleeMethodNode);
			}

			/* create call edges for all possible dispatch targets of a virtual call (invokespecial 
			 * calls to private/super methods and constructors have a fixed target)
			 */
			if ((opCode != INVOKESPECIAL) && (hierarchyNode != null)) {

				// collect all subtypes of the static target of the call
				Vector<ClassHierarchyTreeNode> subTypes = hierarchyNode.getAllSubTypes();
				// Static calls reach this loop too; only INVOKESPECIAL and owners without a
				// hierarchy node skip it. Every transitive subclass is checked, not only direct
				// children.
				for (ClassHierarchyTreeNode subType : subTypes) {

					// create method identifier for each possible call target
					MethodIdentifier overridenMethodIdentifier = getDeclaredMethod(subType.getClassName(), calleeMethodIdentifier.getMethodName(), calleeMethodIdentifier.getSignature());

					// test whether class overwrites the method with the same type as the original method has
					if (subType.getMethods().contains(overridenMethodIdentifier)) {

						// add reference to the overriding method
						calleeMethodNode = ConservativeCallGraph.this.callGraph.getNodeForData(overridenMethodIdentifier);

						// add node for called method if it isn't among the
						// methods found in the class hierarchy
						// this can happen if we are calling a library function
						if (calleeMethodNode == null) {
							// The override may belong to a class whose methods were never turned
							// into nodes, so a node is created on demand.
							calleeMethodNode = ConservativeCallGraph.this.callGraph.createNode(overridenMethodIdentifier);
						}

						// add edge to call graph
						if (!callerMethodNode.hasOutgoingEdgeToNode(calleeMethodNode)) {
							ConservativeCallGraph.this.callGraph.createEdge(0, callerMethodNode, calleeMethodNode);
						}
					}
				}
			}									
		}
	}
	
	/**
	 * Small demonstration: builds the graph for one jar and prints the methods called from one
	 * class.
	 */
	public static void main(String[] args) throws IOException {
		ClassFileSource source = new JarSource(new ZipFile("/Users/someuser/tmp/util-0.1.jar"), new File("/Users/someuser/tmp/util-0.1.jar"));
		ConservativeCallGraph callGraph = new ConservativeCallGraph(source);
		callGraph.buildCallGraph();		
		Set<MethodIdentifier> identifiers = callGraph.getAllCalledMethodsForClass("de/milanix/cs/st/adabu/util/io/IOUtils");
		Vector<MethodIdentifier> sortedIdentifiers = new Vector<MethodIdentifier>(identifiers);
		// Sorting uses MethodIdentifier's natural ordering and gives a stable printout.
		Collections.sort(sortedIdentifiers);
		for(MethodIdentifier identifier : sortedIdentifiers) {
			System.out.println(identifier);
		}
	}
	
	/**
	 * Null before buildCallGraph has run.
	 */
	public Graph<MethodIdentifier, Integer> getCallGraph() {
		return this.callGraph;
	}
    
    /**
     * Saves the call graph to disk.
     * 
     * @param file the file in which to store the generated call graph.
     * @throws IOException if the file cannot be created or saving to file
     * does not succeed.
     */
    @SuppressWarnings("unchecked")
	public void save(File file) throws IOException {

    	// generate a new object reader writer for the call graph
    	ObjectReaderWriter<ConservativeCallGraph> writer = new ObjectReaderWriter<ConservativeCallGraph>();
    	// The whole object is passed to the writer, so the source and hierarchy tree go along with
    	// the graph.
    	writer.write(this, file);
    }
    
    /**
     * Loads a call graph from disk.
     * 
     * @param file the file from which to load the generated call graph.
     * @throws IOException if the given file does not exist or reading from the file
     * does not succeed.
     */
    @SuppressWarnings("unchecked")
	public static ConservativeCallGraph load(File file) throws IOException {

    	// generate a new object reader writer for the call graph
    	ObjectReaderWriter<ConservativeCallGraph> reader = new ObjectReaderWriter<ConservativeCallGraph>();
    	return reader.read(file);
    }

	/**
	 * Returns a set storing all methods that are called directly by any of 
	 * the methods included in the given class.
	 * <p>
	 * A lookup table is used to receive a list of all methods contained in the
	 * given class; the direct successors of those methods in the call graph
	 * are collected.
	 * 
	 * @return the identifiers of all methods called directly by the methods of
	 *         the given class (empty if the class is unknown).
	 */	
	public Set<MethodIdentifier> getAllCalledMethodsForClass(String className) {
		
		// A set, so a method called from several methods of the class appears once. buildCallGraph
		// must have run first, because the lookup map is null before.
		Set<MethodIdentifier> result = new HashSet<MethodIdentifier>();
		
		// Keys are the internal, slash-separated class names taken from the hierarchy tree. Any
		// other form finds nothing and gives an empty result.
		Vector<GraphNode<MethodIdentifier, Integer>> nodes = this.classNameToNodeMap.get(className);
		if (nodes != null) {		
		
			// collect all directly called methods
			for (GraphNode<MethodIdentifier, Integer> node : nodes) {		
				
				
				// Direct successors only; callees of callees are not followed.
				for (GraphNode<MethodIdentifier, Integer> targetNode : node.getSuccessorNodes()) {
					result.add(targetNode.getData());
				}
			}		
		}
		
		return result;
	}
}
