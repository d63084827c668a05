package de.milanix.cs.st.adabu.util.datastructures;

/**
 * Assigns each edge of a graph a length, for the shortest path algorithms.
 */
public interface IEdgeLengthMeasurer<N, E> {

    double getEdgeLength(GraphEdge<N, E> edge);
}
