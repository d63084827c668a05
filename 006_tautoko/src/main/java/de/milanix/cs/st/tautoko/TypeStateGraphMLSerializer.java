package de.milanix.cs.st.tautoko;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Serializes a type-state graph (set of graphs for a set of types) into 
 * a GraphML representation
 */
public class TypeStateGraphMLSerializer {	

	/**
	 * Serializes a type-state graph (set of graphs for a set of types) into 
	 * a GraphML representation
	 * 
	 * @param typeToTypeStateMap
	 *            the map mapping from type names to state graphs,
	 *            every state is identified by an unique name
	 *            and the edges are labeled with a set of methods ({@link MethodIdentifier})
	 * @param interfaces
	 *            the interfaces that are implemented by the types
	 * @param superClasses
	 *            the superclasses of the types
	 * @return the GraphML document as a string
	 */
	public static String getGraphMLRepresentation(
			Map<String, Graph<String, List<MethodIdentifier>>> typeToTypeStateMap,
			Map<String, Collection<String>> interfaces,
			Map<String, Collection<String>> superClasses) {
		// The declaration names the JVM default encoding, but this only builds a string. It must
		// be written out in that encoding for the declaration to hold.
		String encoding = System.getProperty("file.encoding");
		StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n"); 
		result.append("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://graphml.graphdrawing.org/xmlns/1.0/graphml.xsd\">\n");
		// One graph element per type, in the key order of the map.
		for(String className : typeToTypeStateMap.keySet()) {
			Graph<String, List<MethodIdentifier>> typeState = typeToTypeStateMap.get(className);
			// A type may have no entry in interfaces or superClasses. The resulting null is
			// accepted by the per-type method.
			result.append(getGraphMLRepresentation(className, typeState, interfaces.get(className), superClasses.get(className)));
		}
		result.append("</graphml>\n");
		return result.toString();
	}	

	/**
	 * Serializes the Type-State of a single type into a GraphML graph element
	 * 
	 * @param className
	 *            the name of the class, that is used as graph id
	 * @param typeState
	 *            the type state
	 * @param interfaces
	 *            the interfaces implemented by the class
	 * @param superClasses
	 *            the superclasses of the class
	 * @return a string representation of a GraphML graph element
	 */	
	public static String getGraphMLRepresentation(String className,
			Graph<String, List<MethodIdentifier>> typeState,
			Collection<String> interfaces, Collection<String> superClasses) {
		String typeString = className;
		if(interfaces != null) {
			for(String interfaceName : interfaces) {
				typeString += " " + interfaceName;
			}
		}
		if(superClasses != null) {
			for(String superClassName : superClasses) {
				typeString += " " + superClassName;
			}
		}
		StringBuffer result = new StringBuffer("<graph id=\"" + typeString + "\" edgedefault=\"directed\">\n");
		// add key for edges
		result.append("\t<key id=\"key1\" for=\"edge\" attr.name=\"methodidentifiers\" attr.type=\"string\"/>\n");
		// add nodes
		for(GraphNode<String, List<MethodIdentifier>> node : typeState.getNodes()) {
			result.append("\t<node id=\"" + node.getData() + "\"/>\n");			
		}
		// add edges
		int edgeCounter = 0;
		for(GraphEdge<String, List<MethodIdentifier>> edge : typeState.getEdges()) {
			result.append("\t<edge id=\"e"+edgeCounter+"\" source=\"" + edge.getStartNode().getData() + "\" target=\"" + edge.getEndNode().getData() + "\">\n");			
			result.append("\t\t<data key=\"key1\">");
			result.append(toString(edge.getData()));
			result.append("</data>\n");
			result.append("\t</edge>\n");
			edgeCounter++;
		}		
		result.append("</graph>\n");
		return result.toString();
	}
	
	/**
	 * Joins the identifiers with "|", so [a, b] gives "a|b". An empty list gives "".
	 */
	public static String toString(List<MethodIdentifier> identifiers) {
		StringBuffer result = new StringBuffer();
		for(int i=0; i<identifiers.size(); i++) {
			// "<init>" is rewritten so constructor names carry no angle brackets into the XML
			// text.
			result.append(identifiers.get(i).toString().replace("<init>", "[init]"));
			if(i != identifiers.size()-1) {
				result.append("|");
			}
		}
		return result.toString();
	}
}
