package de.milanix.cs.st.adabu.util.jung;

import edu.uci.ics.jung.graph.Graph;

/**
 * Assigns the step from one vertex to an adjacent one a length.
 */
public interface IJungDistanceMeasurer<V, E> {

    double getEdgeLength(V startNode, V endNode, Graph<V, E> graph);
}
