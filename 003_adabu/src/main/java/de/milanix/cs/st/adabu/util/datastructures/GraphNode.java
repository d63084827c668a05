package de.milanix.cs.st.adabu.util.datastructures;

import java.io.Serializable;
import java.util.Vector;

/**
 * A node of a {@link Graph}. Nodes are equal if their data is equal. Edges are kept in vectors
 * and looked up by a linear scan, so a changed data hash code or deserialization does not break
 * the lookup.
 */
public class GraphNode<NodeDataType, EdgeDataType> implements Serializable {

    private static final long serialVersionUID = 1L;

    private NodeDataType data;

    private Vector<GraphEdge<NodeDataType, EdgeDataType>> outgoingEdges =
            new Vector<GraphEdge<NodeDataType, EdgeDataType>>();

    private Vector<GraphEdge<NodeDataType, EdgeDataType>> incomingEdges =
            new Vector<GraphEdge<NodeDataType, EdgeDataType>>();

    protected GraphNode(NodeDataType data) {
        this.data = data;
    }

    public NodeDataType getData() {
        return data;
    }

    /**
     * The live vector of outgoing edges.
     */
    public Vector<GraphEdge<NodeDataType, EdgeDataType>> getOutgoingEdges() {
        return outgoingEdges;
    }

    /**
     * The live vector of incoming edges.
     */
    public Vector<GraphEdge<NodeDataType, EdgeDataType>> getIncomingEdges() {
        return incomingEdges;
    }

    /**
     * A new vector on each call, so callers may remove edges while walking it.
     */
    public Vector<GraphNode<NodeDataType, EdgeDataType>> getSuccessorNodes() {
        Vector<GraphNode<NodeDataType, EdgeDataType>> result =
                new Vector<GraphNode<NodeDataType, EdgeDataType>>(outgoingEdges.size());
        for (GraphEdge<NodeDataType, EdgeDataType> edge : outgoingEdges) {
            result.add(edge.getEndNode());
        }
        return result;
    }

    /**
     * A new vector on each call, so callers may remove edges while walking it.
     */
    public Vector<GraphNode<NodeDataType, EdgeDataType>> getPredecessorNodes() {
        Vector<GraphNode<NodeDataType, EdgeDataType>> result =
                new Vector<GraphNode<NodeDataType, EdgeDataType>>(incomingEdges.size());
        for (GraphEdge<NodeDataType, EdgeDataType> edge : incomingEdges) {
            result.add(edge.getStartNode());
        }
        return result;
    }

    public boolean hasOutgoingEdgeToNode(GraphNode<NodeDataType, EdgeDataType> node) {
        return getOutgoingEdgeToNode(node) != null;
    }

    public boolean hasIncomingEdgeFromNode(GraphNode<NodeDataType, EdgeDataType> node) {
        return getIncomingEdgeFromNode(node) != null;
    }

    /**
     * @return the edge to node, or null if there is none.
     */
    public GraphEdge<NodeDataType, EdgeDataType> getOutgoingEdgeToNode(
            GraphNode<NodeDataType, EdgeDataType> node) {
        for (GraphEdge<NodeDataType, EdgeDataType> edge : outgoingEdges) {
            if (edge.getEndNode().equals(node)) {
                return edge;
            }
        }
        return null;
    }

    /**
     * @return the edge from node, or null if there is none.
     */
    public GraphEdge<NodeDataType, EdgeDataType> getIncomingEdgeFromNode(
            GraphNode<NodeDataType, EdgeDataType> node) {
        for (GraphEdge<NodeDataType, EdgeDataType> edge : incomingEdges) {
            if (edge.getStartNode().equals(node)) {
                return edge;
            }
        }
        return null;
    }

    protected void addOutgoingEdge(GraphEdge<NodeDataType, EdgeDataType> edge) {
        outgoingEdges.add(edge);
    }

    protected void addIncomingEdge(GraphEdge<NodeDataType, EdgeDataType> edge) {
        incomingEdges.add(edge);
    }

    protected void removeOutgoingEdge(GraphEdge<NodeDataType, EdgeDataType> edge) {
        outgoingEdges.remove(edge);
    }

    protected void removeIncomingEdge(GraphEdge<NodeDataType, EdgeDataType> edge) {
        incomingEdges.remove(edge);
    }

    /**
     * The node's data and one line per outgoing edge.
     */
    public String displayNode() {
        StringBuffer result = new StringBuffer();
        result.append(data).append('\n');
        for (GraphEdge<NodeDataType, EdgeDataType> edge : outgoingEdges) {
            result.append("\t-").append(edge.getData()).append("-> ")
                    .append(edge.getEndNode().getData()).append('\n');
        }
        return result.toString();
    }

    @Override
    public boolean equals(Object object) {
        return (object instanceof GraphNode) && data.equals(((GraphNode<?, ?>) object).data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
