package de.milanix.cs.st.adabu.util.datastructures.sssp;

import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.datastructures.IEdgeLengthMeasurer;
import de.milanix.cs.st.adabu.util.datastructures.Path;

import java.util.Vector;

/**
 * An algorithm to find a shortest path between two nodes.
 */
public interface ISSSPAlgorithm {

    /**
     * Gets the shortest path from start node to end node.
     * 
     * @param graph
     *            The graph to search.
     * @param startNode
     *            The start node.
     * @param endNode
     *            The end node.
     * @param measurer
     *            An edge length measurer that assigns each edge of the graph a length.
     * @return
     *            All shortest paths from start to end node, according to the measurer.
     */
    <N, E> Vector<Path<N, E>> getShortestPaths(Graph<N, E> graph, GraphNode<N, E> startNode,
            GraphNode<N, E> endNode, IEdgeLengthMeasurer<N, E> measurer);
}
