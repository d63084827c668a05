package de.milanix.cs.st.adabu.util.datastructures.sssp;

import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.datastructures.IEdgeLengthMeasurer;
import de.milanix.cs.st.adabu.util.datastructures.Path;

import java.util.Comparator;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * An implementation of Dijkstra's algorithm to determine the single-source shortest path from one node
 * to another.
 */
public class Dijkstra implements ISSSPAlgorithm {

    /**
     * Only one predecessor per node is kept, so the returned vector holds at most one path even
     * when several shortest paths exist.
     */
    @Override
    public <N, E> Vector<Path<N, E>> getShortestPaths(final Graph<N, E> graph, 
            final GraphNode<N, E> startNode, GraphNode<N, E> endNode, IEdgeLengthMeasurer<N, E> measurer) {
        
        Vector<Path<N, E>> result = new Vector<Path<N, E>>();
        
        HashMap<GraphNode<N, E>, GraphNode<N, E>> predecessorMap = 
                new HashMap<GraphNode<N, E>, GraphNode<N, E>>(graph.getNodes().size());
        
        // set distances of direct successors to edge lengths and distance of start node to 0
        final HashMap<GraphNode<N, E>, Double> distanceMap = 
                new HashMap<GraphNode<N, E>, Double>(graph.getNodes().size());
        // Only the start node and its direct successors get an entry; every other node counts as
        // Double.MAX_VALUE through getDistance. A direct successor has the start as predecessor.
        distanceMap.put(startNode, 0.0);
        for (GraphNode<N, E> node : startNode.getSuccessorNodes()) {
            distanceMap.put(node, measurer.getEdgeLength(
                    startNode.getOutgoingEdgeToNode(node)));
            predecessorMap.put(node, startNode);
        }
        
        // insert nodes into priority queue
        SortedSet<GraphNode<N, E>> heap = new TreeSet<GraphNode<N, E>>(new Comparator<GraphNode<N, E>>() {
            
            @Override
            public int compare(final GraphNode<N, E> firstNode, final GraphNode<N, E> secondNode) {
                
                double firstDistance = getDistance(firstNode, distanceMap);
                double secondDistance = getDistance(secondNode, distanceMap);
                
                if (firstDistance < secondDistance) {
                    return -1;
                } else if (firstDistance > secondDistance) {
                    return 1;
                }
                
                // equally far nodes keep their graph order, so the set holds each of them
                return graph.getNodes().indexOf(firstNode) - graph.getNodes().indexOf(secondNode);
            }
        });
        heap.addAll(graph.getNodes());
        
        // while PQ not empty
        while (heap.size() > 0) {
            
            // get first 
            GraphNode<N, E> node = heap.first();
            heap.remove(node);
            
            for (GraphNode<N, E> successor : node.getSuccessorNodes()) {
                
                double newDistance = getDistance(node, distanceMap) + measurer.getEdgeLength(
                        node.getOutgoingEdgeToNode(successor));
                // Only a strictly shorter distance replaces the entry, so on a tie the first
                // predecessor found is kept. A queued successor is taken out while its sort key
                // changes and put back after.
                if (getDistance(successor, distanceMap) > newDistance) {
                    
                    boolean queued = heap.remove(successor);
                    distanceMap.put(successor, newDistance);
                    if (queued) {
                        heap.add(successor);
                    }
                    
                    // add to predecessor map
                    predecessorMap.put(successor, node);
                }
            }
        }
        
        // An end node without a predecessor gives an empty result. This covers an unreachable end
        // node, and also an end node equal to the start node, since the start only gets a
        // predecessor if some edge length is negative.
        if (predecessorMap.containsKey(endNode)) {
            
            Vector<GraphEdge<N, E>> path = new Vector<GraphEdge<N, E>>();
            double length = 0;
            GraphNode<N, E> node = endNode;
            // walk back along the predecessors until the start node is reached
            while (node != null && !node.equals(startNode)) {
                
                GraphNode<N, E> predecessor = predecessorMap.get(node);
                assert predecessor != null : "Unconnected path.";
                GraphEdge<N, E> edge = predecessor.getOutgoingEdgeToNode(node);
                path.add(edge);
                length += measurer.getEdgeLength(edge);
                
                node = predecessor;
            }
            
            // Edges were collected from end to start, so copying them backwards gives start-to-end
            // order: [B->C, A->B] becomes [A->B, B->C].
            Vector<GraphEdge<N, E>> copy = new Vector<GraphEdge<N, E>>(path.size());
            // reverse list
            for (int counter = path.size() - 1; counter >= 0; counter--) {
                copy.add(path.get(counter));
            }
            
            result.add(new Path<N, E>(copy));
        }
        
        return result;
    }
    
    /**
     * A node with no entry counts as unreached.
     */
    protected static <N, E> double getDistance(GraphNode<N, E> node, 
            HashMap<GraphNode<N, E>, Double> distanceMap) {
        if (distanceMap.containsKey(node)) {
            return distanceMap.get(node);
        }
        
        return Double.MAX_VALUE;
    }
}
