package de.milanix.cs.st.adabu.util.jung;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A path through a JUNG graph: n edges join n + 1 nodes. A path from a vertex to itself has one
 * node and no edges.
 */
public class JungPath<V, E> implements Iterable<E> {

    private final List<V> nodes;
    private final List<E> edges;

    public JungPath(List<V> nodes, List<E> edges) {
        this.nodes = new ArrayList<V>(nodes);
        this.edges = new ArrayList<E>(edges);
    }

    public int getNumberOfNodesOnPath() {
        return nodes.size();
    }

    /**
     * The edges in path order.
     */
    @Override
    public Iterator<E> iterator() {
        return edges.iterator();
    }

    @Override
    public String toString() {
        return nodes.toString();
    }
}
