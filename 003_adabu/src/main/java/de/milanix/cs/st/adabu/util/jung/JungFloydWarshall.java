package de.milanix.cs.st.adabu.util.jung;

import edu.uci.ics.jung.graph.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Floyd-Warshall on a JUNG graph, with predecessor sets so that all shortest paths can be
 * listed; the twin of {@link de.milanix.cs.st.adabu.util.datastructures.assp.FloydWarshall}.
 */
public class JungFloydWarshall<V, E> implements IJungASSPAlgorithm<V, E> {

    @Override
    public JungASSPResult<V, E> getShortestPaths(Graph<V, E> graph,
            IJungDistanceMeasurer<V, E> measurer) {
        List<V> vertices = new ArrayList<V>(graph.getVertices());
        int size = vertices.size();
        HashMap<V, Integer> indexMap = new HashMap<V, Integer>();
        for (int i = 0; i < size; i++) {
            indexMap.put(vertices.get(i), i);
        }

        double[][] distanceMatrix = new double[size][size];
        @SuppressWarnings("unchecked")
        HashSet<V>[][] predecessorMatrix = new HashSet[size][size];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                V start = vertices.get(i);
                V end = vertices.get(j);
                predecessorMatrix[i][j] = new HashSet<V>();
                if (i == j) {
                    distanceMatrix[i][j] = 0;
                } else if (graph.findEdge(start, end) != null) {
                    distanceMatrix[i][j] = measurer.getEdgeLength(start, end, graph);
                    predecessorMatrix[i][j].add(start);
                } else {
                    distanceMatrix[i][j] = Double.MAX_VALUE;
                }
            }
        }

        // A shorter way over k replaces the predecessors of j, an equally short one adds to them.
        // Pairs where k is unreachable from i are skipped, so that unreachable pairs keep empty sets.
        for (int k = 0; k < size; k++) {
            for (int i = 0; i < size; i++) {
                if (distanceMatrix[i][k] == Double.MAX_VALUE) {
                    continue;
                }
                for (int j = 0; j < size; j++) {
                    if (distanceMatrix[k][j] == Double.MAX_VALUE) {
                        continue;
                    }
                    double newDistance = distanceMatrix[i][k] + distanceMatrix[k][j];
                    if (newDistance < distanceMatrix[i][j]) {
                        distanceMatrix[i][j] = newDistance;
                        predecessorMatrix[i][j].clear();
                        predecessorMatrix[i][j].addAll(predecessorMatrix[k][j]);
                    } else if (newDistance == distanceMatrix[i][j]) {
                        predecessorMatrix[i][j].addAll(predecessorMatrix[k][j]);
                    }
                }
            }
        }
        return new JungASSPResult<V, E>(graph, indexMap, predecessorMatrix);
    }
}
