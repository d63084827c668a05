package de.milanix.cs.st.adabu.util.datastructures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A path through a {@link Graph}: its edges in order from start to end. A path from a node to
 * itself has no edges.
 */
public class Path<N, E> implements Iterable<GraphEdge<N, E>> {

    private final List<GraphEdge<N, E>> edges;

    public Path(List<GraphEdge<N, E>> edges) {
        this.edges = new ArrayList<GraphEdge<N, E>>(edges);
    }

    public Path(GraphEdge<N, E> edge) {
        this.edges = new ArrayList<GraphEdge<N, E>>();
        this.edges.add(edge);
    }

    /**
     * @return the number of edges.
     */
    public int length() {
        return edges.size();
    }

    @Override
    public Iterator<GraphEdge<N, E>> iterator() {
        return edges.iterator();
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        for (GraphEdge<N, E> edge : edges) {
            if (result.length() == 0) {
                result.append(edge.getStartNode());
            }
            result.append(" -").append(edge.getData()).append("-> ").append(edge.getEndNode());
        }
        return result.toString();
    }
}
