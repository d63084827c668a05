package de.milanix.cs.st.adabu.util.jung;

import edu.uci.ics.jung.graph.Graph;

/**
 * An algorithm to find the shortest paths between all vertex pairs of a JUNG graph.
 */
public interface IJungASSPAlgorithm<V, E> {

    JungASSPResult<V, E> getShortestPaths(Graph<V, E> graph, IJungDistanceMeasurer<V, E> measurer);
}
