package de.milanix.cs.st.adabu.util.datastructures.assp;

import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.datastructures.IEdgeLengthMeasurer;

import java.util.HashMap;
import java.util.HashSet;

/**
 * An implementation of the Floyd-Warshall algorithm to find the
 * all-source shortest path between every node pair in the graph.
 * 
 * The implementation uses predecessor sets, rather than the single 
 * predecessor values as described in the standard algorithm. This way
 * all shortest paths can be deduced.
 * 
 * @param <N>
 *            The type of nodes in the graph.
 * @param <E>
 *            The type of edges in the graph.
 */
public class FloydWarshall<N, E> implements IASSPAlgorithm<N, E> {

    @Override
    public ASSPPResult<N, E> getShortestPaths(
            Graph<N, E> graph, IEdgeLengthMeasurer<N, E> measurer) {
        
        // Matrix index i always refers to graph.getNodes().get(i). The index map built below uses
        // the same order, so the node list must not change while this method runs.
        int numberOfNodes = graph.getNodes().size();
        double[][] distanceMatrix = new double[numberOfNodes][numberOfNodes];
        
        // initialize the distance matrix with finite distances for direct edges,
        // infinite distances otherwise
        // a node has distance 0 to itself.
        for (int i = 0; i < numberOfNodes; i++) {
            for (int j = 0; j < numberOfNodes; j++) {
                
                GraphNode<N, E> startNode = graph.getNodes().get(i);
                GraphNode<N, E> endNode = graph.getNodes().get(j);
                
                if (i == j) {
                    
                    distanceMatrix[i][j] = 0;
                } else if (startNode.hasOutgoingEdgeToNode(endNode)) {
                    
                    distanceMatrix[i][j] = measurer.getEdgeLength(
                            startNode.getOutgoingEdgeToNode(endNode));
                } else {
                    
                    // Double.MAX_VALUE stands for no path. Adding a finite length to it rounds
                    // back to Double.MAX_VALUE, and adding two of them gives Infinity, so the sums
                    // below never wrap to a small value.
                    distanceMatrix[i][j] = Double.MAX_VALUE;
                }
            }
        }
        
        // initialize index map (maps nodes to indexes in the distance matrix)
        HashMap<GraphNode<N, E>, Integer> indexMap = new HashMap<GraphNode<N, E>, Integer>();
        // Counts in iteration order, matching the get(i) positions used for both matrices.
        int counter = 0;
        for (GraphNode<N, E> node : graph.getNodes()) {
            
            indexMap.put(node, counter);
            counter++;
        }
        
        // initialize the predecessor matrix
        // predecessorMatrix[source][target] holds the predecessors of target on the
        // shortest paths from source; initially the source itself if there is a direct edge.
        @SuppressWarnings("unchecked")
        HashSet<GraphNode<N, E>>[][] predecessorMatrix = new HashSet[numberOfNodes][numberOfNodes];
        for (int i = 0; i < numberOfNodes; i++) {
            for (int j = 0; j < numberOfNodes; j++) {
                
                GraphNode<N, E> startNode = graph.getNodes().get(i);
                GraphNode<N, E> endNode = graph.getNodes().get(j);
                
                HashSet<GraphNode<N, E>> alternatives = new HashSet<GraphNode<N, E>>();
                predecessorMatrix[i][j] = alternatives;
                if (i == j) {
                    // a node has no predecessor on the path to itself
                } else {
                    if (startNode.hasOutgoingEdgeToNode(endNode)) {
                        alternatives.add(startNode);
                    }
                }
            }
        }
        
        // k must stay the outermost loop. After round k each entry is the shortest distance using
        // only nodes 0..k as intermediates, and the later rounds build on that.
        for (int k = 0; k < numberOfNodes; k++) {
            for (int i = 0; i < numberOfNodes; i++) {
                for (int j = 0; j < numberOfNodes; j++) {
                    
                    // When k equals i or j the sum equals the current distance, so the tie branch
                    // runs (unless there is no path). It then merges the set into itself or adds
                    // the empty diagonal set, which leaves it unchanged.
                    double newDistance = distanceMatrix[i][k] + distanceMatrix[k][j];
                    // Compares against the distance before this round's update; the Math.min below
                    // must stay after this branch, or an improvement would look like a tie and
                    // keep stale predecessors. Equal distances merge sets: with i->j = 5 direct,
                    // i->k = 2 and k->j = 3, j keeps i and gains the predecessors of j from k.
                    if (distanceMatrix[i][j] < newDistance || newDistance >= Double.MAX_VALUE) {
                        // path over k is longer, or there is none (a sum with the no-path value
                        // rounds back to it), keep current predecessors
                    } else if (distanceMatrix[i][j] > newDistance) {
                        
                        // new minimal distance to j
                        // new predecessors to j are the nodes with the same minimal distance to k.
                        predecessorMatrix[i][j].clear();
                        // Via k, the last hop into j is the last hop of a shortest path from k to
                        // j, so those predecessors replace the old ones.
                        predecessorMatrix[i][j].addAll(predecessorMatrix[k][j]);
                    } else {
                        
                        // new predecessor to j
                        predecessorMatrix[i][j].addAll(predecessorMatrix[k][j]);
                    }
                    distanceMatrix[i][j] = Math.min(distanceMatrix[i][j], 
                            distanceMatrix[i][k] + distanceMatrix[k][j]);
                }
            }
        }
        
        return new ASSPPResult<N, E>(graph, distanceMatrix, predecessorMatrix, 
                indexMap, measurer);
    }
}
