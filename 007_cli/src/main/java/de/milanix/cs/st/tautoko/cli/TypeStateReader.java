/*
 * Reads a GraphML file holding one directed graph per class and returns the graphs keyed by each
 * graph's id. Vertices are state names taken from node ids. Each edge becomes a transition
 * labelled by a set of method identifiers parsed from the edge's "key1" property. readTypeStates
 * drives GraphMLReader2 one graph at a time, and a shared one-element holder carries the id seen
 * by the graph transformer over to the loop that stores the finished graph.
 */
package de.milanix.cs.st.tautoko.cli;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.io.GraphIOException;
import edu.uci.ics.jung.io.graphml.EdgeMetadata;
import edu.uci.ics.jung.io.graphml.GraphMLReader2;
import edu.uci.ics.jung.io.graphml.GraphMetadata;
import edu.uci.ics.jung.io.graphml.HyperEdgeMetadata;
import edu.uci.ics.jung.io.graphml.NodeMetadata;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections15.Transformer;

/**
 * Class to read a graphml serialization of a set of TypeStates.
 *
 */
public class TypeStateReader {

  /**
   * The bar is escaped because | means alternation in a regex; "a|b" is parsed as two identifiers,
   * each wrapped, and whether duplicates collapse depends on the wrapper's equality.
   */
  public static Set<IMethodIdentifier> parseMethodIdentifiers(String methodIdentifiers) {
    Set<IMethodIdentifier> result = new HashSet<IMethodIdentifier>();
    for(String methodDescriptor : methodIdentifiers.split("\\|")) {
      MethodIdentifier identifier = MethodIdentifier.parseFromIdentifier(methodDescriptor);
      result.add(new MethodIdentifierWrapper(identifier));
    }
 
    return result;
  }
  
  /**
   * Stores the set it is given by reference, so getMarking returns that same set object.
   */
  private static class Transition implements ITransition {

    /**
     * set of MethodIdentifiers that label the transition
     */
    private Set<IMethodIdentifier> identifiers;

    /**
     * destination state
     */
    private String target;

    /**
     * source state
     */
    private String source;

    /**
     * constructor
     * 
     * @param identifiers
     *          set of MethodIdentifiers that label the transition
     * @param source
     *          source state
     * @param target
     *          destination state
     */
    public Transition(final String source, final String target, final Set<IMethodIdentifier> identifiers) {
      super();
      this.source = source;
      this.target = target;
      this.identifiers = identifiers;
    }

    @Override
    public String getDestinationName() {
      return this.target;
    }

    @Override
    public Set<IMethodIdentifier> getMarking() {
      return this.identifiers;
    }

    @Override
    public String getSourceName() {
      return this.source;
    }

  }

  public static ITransition getTransition(String methodIdentifiers, String source, String target) {
    Set<IMethodIdentifier> identifiers = parseMethodIdentifiers(methodIdentifiers);
    return new Transition(source, target, identifiers);
  }
  
  /**
   * Reads serialized TypeStates from a GraphML file.
   */
  public static Map<String, DirectedGraph<String, ITransition>> readTypeStates(File typeStateFile) throws IOException, GraphIOException {

    // Anonymous transformers can only capture final locals, so a final one-element Vector serves
    // as a mutable slot; it holds "null" until the first graph's id is recorded.
    final Vector<String> classNameWrapper = new Vector<String>(1);
    classNameWrapper.add("null");

    Transformer<GraphMetadata, DirectedGraph<String, ITransition>> graphTransformer = new Transformer<GraphMetadata, DirectedGraph<String,ITransition>>() {
      @Override
      public DirectedGraph<String, ITransition> transform(GraphMetadata metaData) {
        // Each call records the id of the graph being read, which the loop below pairs with the
        // graph that readGraph returns.
        String className = metaData.getId();
        classNameWrapper.set(0, className);
        return new DirectedSparseGraph<String, ITransition>();
      }
    };

    Transformer<NodeMetadata, String> vertexTransformer = new Transformer<NodeMetadata, String>() {
      @Override
      public String transform(NodeMetadata metaData) {
        return metaData.getId();
      }
    };

    Transformer<EdgeMetadata, ITransition> edgeTransformer = new Transformer<EdgeMetadata, ITransition>() {

      @Override
      public ITransition transform(EdgeMetadata metaData) {
        // Occurrences of "[init]" in the label are rewritten to the JVM constructor name "<init>"
        // before the identifiers are parsed.
        return getTransition(metaData.getProperty("key1").replace("[init]", "<init>"), 
                metaData.getSource(), metaData.getTarget());
      }
    };

    Transformer<HyperEdgeMetadata, ITransition> hyperEdgeTransformer = new Transformer<HyperEdgeMetadata, ITransition>() {

      @Override
      public ITransition transform(HyperEdgeMetadata metaData) {
        // Hyperedges are not turned into transitions; null is returned for each one.
        return null;
      }
    };

    GraphMLReader2<DirectedGraph<String, ITransition>, String, ITransition> reader 
            = new GraphMLReader2<DirectedGraph<String, ITransition>, String, ITransition>(new FileReader(typeStateFile), 
                                graphTransformer, vertexTransformer, edgeTransformer, hyperEdgeTransformer);
    try {
      reader.init();

      Map<String, DirectedGraph<String, ITransition>> result = new HashMap<String, DirectedGraph<String,ITransition>>();

      DirectedGraph<String, ITransition> graph;
      // Graphs are read until readGraph fails with the empty-document message, which is taken as
      // the end of input; any other GraphIOException propagates after the finally block closes the
      // reader.
      do {
        try {
          graph = reader.readGraph();
        } catch (GraphIOException exception) {
          if(exception.getMessage().equals("Unable to read Graph from document - the document could be empty")) { 
            graph = null;
          } else
            throw exception;
        }
        if(graph != null) {
          String className = classNameWrapper.get(0);
          // A later graph with the same id replaces the earlier entry in the map.
          result.put(className, graph);
        }
      } while(graph != null);

      return result;
    } finally {
      reader.close();
    }
  }

}
