package de.milanix.cs.st.adabu.util.jung;

/**
 * The edge object of a JUNG graph converted from a {@link de.milanix.cs.st.adabu.util.datastructures.Graph}:
 * it holds the end points' node data and the edge data. Equality is identity, so JUNG keeps every
 * edge.
 */
public class EdgeContainer<N, E> {

    private final N startNode;
    private final N endNode;
    private final E data;

    public EdgeContainer(N startNode, N endNode, E data) {
        this.startNode = startNode;
        this.endNode = endNode;
        this.data = data;
    }

    public N getEndNode() {
        return endNode;
    }

    public E getData() {
        return data;
    }

    @Override
    public String toString() {
        return startNode + " -" + data + "-> " + endNode;
    }
}
