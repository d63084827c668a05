package de.milanix.cs.st.adabu.util.jung;

import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

public final class JungUtil {

    private JungUtil() {
    }

    /**
     * A JUNG snapshot of graph: the node data are the vertices, and each edge becomes an
     * {@link EdgeContainer} holding the edge data.
     */
    public static <N, E> DirectedGraph<N, EdgeContainer<N, E>> convertToJungSparseMultiGraph(
            Graph<N, E> graph) {
        DirectedGraph<N, EdgeContainer<N, E>> result = new DirectedSparseMultigraph<N, EdgeContainer<N, E>>();
        for (GraphNode<N, E> node : graph.getNodes()) {
            result.addVertex(node.getData());
        }
        for (GraphEdge<N, E> edge : graph.getEdges()) {
            N start = edge.getStartNode().getData();
            N end = edge.getEndNode().getData();
            result.addEdge(new EdgeContainer<N, E>(start, end, edge.getData()), start, end);
        }
        return result;
    }
}
