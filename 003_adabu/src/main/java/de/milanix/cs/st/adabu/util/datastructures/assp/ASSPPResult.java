package de.milanix.cs.st.adabu.util.datastructures.assp;

import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.datastructures.IEdgeLengthMeasurer;
import de.milanix.cs.st.adabu.util.datastructures.Path;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * The result of an all-source shortest paths algorithm.
 * 
 * @param <N>
 *    Type of nodes in the graph.
 * @param <E>
 *    Type of edges in the graph.
 */
public class ASSPPResult<N, E> {
    
    /**
     * A multigraph edge list wrapper - used to check for cycles.
     */
    private static class PathWrapper<N, E> {
        
        /**
         * The edge list.
         */
        private Vector<GraphEdge<N, E>> edgeList;
        
        /**
         * The nodes that lie on the path.
         */
        private HashSet<GraphNode<N, E>> nodesOnPath;
        
        /**
         * Constructor, initializes private values.
         * @param edgeList
         *    The edgeList to use.
         * @param nodesOnPath
         *    The set of nodes on the path.
         */
        private PathWrapper(Vector<GraphEdge<N, E>> edgeList, 
                HashSet<GraphNode<N, E>> nodesOnPath) {
            
            // Keeps the given collections as they are, without copying, so clone() must pass in
            // fresh copies or two wrappers would share state.
            this.edgeList = edgeList;
            this.nodesOnPath = nodesOnPath;
        }
        
        /**
         * Empty constructor, initializes empty path.
         */
        public PathWrapper() {
            this.edgeList = new Vector<GraphEdge<N, E>>();
            this.nodesOnPath = new HashSet<GraphNode<N, E>>();
        }
        
        /**
         * Returns true if the path contains the specified node.
         * @param node
         *    The node to check.
         * @return
         *    <code>true</code> iff this path contains the specified node.
         */
        public boolean containsNode(GraphNode<N, E> node) {
            return this.nodesOnPath.contains(node);
        }
        
        /**
         * Adds the specified edge to the path.
         * @param edge
         *    The edge to add.
         */
        public void add(GraphEdge<N, E> edge) {
            // Only the edge's end node is recorded. The node the edge leaves from enters the set
            // when the next edge, which ends there, is added.
            this.edgeList.add(edge);
            this.nodesOnPath.add(edge.getEndNode());
        }
        
        /**
         * Returns the size of the path.
         * @return
         *    The size of the path.
         */
        public int size() {
            return this.edgeList.size();
        }
        
        @Override
        public PathWrapper<N, E> clone() {
            // Shallow copies: edges and nodes are shared, but each branch of the backward search
            // gets its own list and set. Edges added on one branch therefore never show up in a
            // sibling's path.
            @SuppressWarnings("unchecked") Vector<GraphEdge<N, E>> edgeListClone = 
                    (Vector<GraphEdge<N, E>>) 
                    this.edgeList.clone();
            @SuppressWarnings("unchecked") HashSet<GraphNode<N, E>> nodesOnPathClone = 
                    (HashSet<GraphNode<N, E>>) 
                    this.nodesOnPath.clone();
            return new PathWrapper<N, E>(edgeListClone, nodesOnPathClone);
        }
    }
    
    /**
     * Transitive predecessor matrix.
     */
    private HashSet<GraphNode<N, E>>[][] predecessorMatrix;
    
    /**
     * The distance matrix produced by the algorithm.
     */
    private double[][] distanceMatrix;
    
    /**
     * The graph that was examined.
     */
    @SuppressWarnings("unused")
    private Graph<N, E> graph;
    
    /**
     * Maps graph nodes to indices in the distance and predecessor matrix.
     */
    private HashMap<GraphNode<N, E>, Integer> indexMap;
    
    /**
     * The edge length measurer used.
     */
    private IEdgeLengthMeasurer<N, E> measurer;
    
    /**
     * Initializes the data members.
     * 
     * @param graph
     *            The graph that was examined.
     * @param distanceMatrix
     *            The distance matrix produced by the algorithm.
     * @param predecessorMatrix
     *            The predecessor matrix produced by the algorithm.
     * @param indexMap
     *            The index map produced by the algorithm.
     * @param measurer
     *            The edge length measurer used.
     */
    public ASSPPResult(Graph<N, E> graph, double[][] distanceMatrix, 
            HashSet<GraphNode<N, E>>[][] predecessorMatrix,
            HashMap<GraphNode<N, E>, Integer> indexMap,
            IEdgeLengthMeasurer<N, E> measurer) {
        
        this.graph = graph;
        this.distanceMatrix = distanceMatrix;
        this.predecessorMatrix = predecessorMatrix;
        this.indexMap = indexMap;
        this.measurer = measurer;
    }
    
    /**
     * Backwards depth-first search to find all shortest paths.
     * @param startNode
     *    The path endpoint.
     * @param endNode
     *    The current node.
     * @param paths
     *    The list of paths to add to.
     * @param currentPath
     *    The current path.
     * @param currentPathLength
     *    The current path length (currentPath might not be up to date at this point).
     */
    private void addAllShortestPaths(GraphNode<N, E> startNode, GraphNode<N, E> endNode, 
            Vector<Path<N, E>> paths, PathWrapper<N, E> currentPath, double currentPathLength) {
        
        // Reaching the start node ends one branch. Edges were collected from the end node
        // backwards, so they are reversed in place: for A->B->C the list [B->C, A->B] becomes
        // [A->B, B->C]. If start and end are the same node, one path with no edges is added.
        if (endNode.equals(startNode)) {
            
            // reverse current path
            Vector<GraphEdge<N, E>> edgeList = currentPath.edgeList;
            // Swaps mirror pairs up to the middle; with an odd count the middle edge stays in
            // place.
            for (int counter = 0; counter < edgeList.size() / 2; counter++) {
                GraphEdge<N, E> edge = edgeList.get(counter);
                edgeList.setElementAt(edgeList.get(edgeList.size() - 1 - counter), counter);
                edgeList.setElementAt(edge, edgeList.size() - 1 - counter);
            }
            paths.add(new Path<N, E>(edgeList));
            return;
        }
        
        // Both nodes must be keys of the index map, otherwise unboxing the null lookup throws a
        // NullPointerException.
        int startNodeIndex = this.indexMap.get(startNode);
        int endNodeIndex = this.indexMap.get(endNode);
        
        // Each predecessor of the current node on a shortest path from the start opens its own
        // branch, so every shortest path is produced. An empty set ends the branch without adding
        // a path, as for an unreachable node.
        for (GraphNode<N, E> alternativeNode : this.predecessorMatrix[startNodeIndex][endNodeIndex]) {
            // Skips nodes already on this branch, so cycles among the predecessor sets cannot make
            // the recursion run without end.
            if (!currentPath.nodesOnPath.contains(alternativeNode)) {
                PathWrapper<N, E> pathClone = currentPath.clone();
                pathClone.add(alternativeNode.getOutgoingEdgeToNode(endNode));
                this.addAllShortestPaths(startNode, alternativeNode, 
                        paths, pathClone,
                        currentPathLength + this.measurer.getEdgeLength(
                                alternativeNode.getOutgoingEdgeToNode(endNode)));
            }
        }
    }
    
    /**
     * Returns all shortest paths from start node to end node.
     * @param startNode
     *    The start node
     * @param endNode
     *    The end node.
     * @return
     *    A vector of all shortest paths from start node to end node.
     */
    public Vector<Path<N, E>> getAllShortestPaths(GraphNode<N, E> startNode, GraphNode<N, E> endNode) {
        
        // Returns an empty vector when no shortest path exists.
        Vector<Path<N, E>> result = new Vector<Path<N, E>>();
        PathWrapper<N, E> currentPath = new PathWrapper<N, E>();
        
        this.addAllShortestPaths(startNode, endNode, 
                result, currentPath, 0.0);
        
        return result;
    }
    
    /**
     * Gets the shortest path distance between the two specified nodes.
     * @param startNode
     *    The start node.
     * @param endNode
     *    The end node.
     * @return
     *    The shortest path distance between the two specified nodes according to this.measurer.
     */
    public double getDistance(GraphNode<N, E> startNode, GraphNode<N, E> endNode) {
        // With a FloydWarshall result, Double.MAX_VALUE here means no path was found.
        return this.distanceMatrix[this.indexMap.get(startNode)][this.indexMap.get(endNode)];
    }
}
