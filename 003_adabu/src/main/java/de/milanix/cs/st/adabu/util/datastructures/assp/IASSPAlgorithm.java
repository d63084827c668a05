package de.milanix.cs.st.adabu.util.datastructures.assp;

import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.IEdgeLengthMeasurer;

/**
 * An algorithm to find the all-source shortest paths of a graph.
 * 
 * @param <N>
 *            The type of nodes in the graph.
 * @param <E>
 *            The type of edges in the graph.
 */
public interface IASSPAlgorithm<N, E> {

    /**
     * Gets the shortest paths between all node pairs.
     * 
     * @param graph
     *            The graph to search.
     * @param measurer
     *            An edge length measurer that assigns each edge of the graph a length.
     * @return
     *            The shortest paths between all nodes in the graph, as specified by the
     *            measurer.
     */
    ASSPPResult<N, E> getShortestPaths(Graph<N, E> graph, IEdgeLengthMeasurer<N, E> measurer);
}
