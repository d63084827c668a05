package de.milanix.cs.st.adabu.util.jung;

import edu.uci.ics.jung.graph.Graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The result of {@link JungFloydWarshall}: per vertex pair, the predecessors of the end vertex
 * on its shortest paths.
 */
public class JungASSPResult<V, E> {

    private final Graph<V, E> graph;
    private final Map<V, Integer> indexMap;
    private final HashSet<V>[][] predecessorMatrix;

    public JungASSPResult(Graph<V, E> graph, Map<V, Integer> indexMap,
            HashSet<V>[][] predecessorMatrix) {
        this.graph = graph;
        this.indexMap = indexMap;
        this.predecessorMatrix = predecessorMatrix;
    }

    /**
     * All shortest paths from startNode to endNode; one path without edges if both are the same,
     * an empty list if there is no path or a vertex is not in the graph.
     */
    public List<JungPath<V, E>> getAllShortestPaths(V startNode, V endNode) {
        List<JungPath<V, E>> result = new ArrayList<JungPath<V, E>>();
        if (indexMap.containsKey(startNode) && indexMap.containsKey(endNode)) {
            LinkedList<V> nodes = new LinkedList<V>();
            nodes.add(endNode);
            addAllShortestPaths(indexMap.get(startNode), nodes, new LinkedList<E>(), result);
        }
        return result;
    }

    /**
     * Backward search from the first node of nodes through the predecessor sets; a node already
     * on the branch is skipped.
     */
    private void addAllShortestPaths(int startIndex, LinkedList<V> nodes, LinkedList<E> edges,
            List<JungPath<V, E>> paths) {
        V node = nodes.getFirst();
        int nodeIndex = indexMap.get(node);
        if (nodeIndex == startIndex) {
            paths.add(new JungPath<V, E>(nodes, edges));
            return;
        }
        for (V predecessor : predecessorMatrix[startIndex][nodeIndex]) {
            if (!nodes.contains(predecessor)) {
                nodes.addFirst(predecessor);
                edges.addFirst(graph.findEdge(predecessor, node));
                addAllShortestPaths(startIndex, nodes, edges, paths);
                nodes.removeFirst();
                edges.removeFirst();
            }
        }
    }
}
