package de.milanix.cs.st.adabu.util.datastructures;

import de.milanix.cs.st.adabu.util.collections.Util;

import java.io.Serializable;

/**
 * A class used for representing edges in a graph.
 */
public class GraphEdge< NodeDataType , EdgeDataType > implements Serializable
{
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = -3100142662007321770L;

    /**
     * Edge data.
     */
    private EdgeDataType data = null;

    /**
     * Start of this edge.
     */
    private GraphNode< NodeDataType , EdgeDataType > startNode = null;

    /**
     * End of this edge.
     */
    private GraphNode< NodeDataType , EdgeDataType > endNode = null;

    /**
     * Constructor used by Graph class.
     * 
     * @param data Data of this edge.
     * @param startNode Start node.
     * @param endNode End node.
     */
    protected GraphEdge(EdgeDataType data , GraphNode< NodeDataType , EdgeDataType > startNode ,
            GraphNode< NodeDataType , EdgeDataType > endNode)
    {
        this.data = data;
        this.startNode = startNode;
        this.endNode = endNode;
    }

    /**
     * Constructor used for cloning.
     * 
     * @param data Data to set for the clone.
     */
    private GraphEdge(EdgeDataType data)
    {
        this(data , null , null);
    }

    /**
     * Gets the edge data.
     * 
     * @return Data of this edge.
     */
    public EdgeDataType getData()
    {
        return data;
    }

    /**
     * Sets the edge data.
     * 
     * @param newData new edge data.
     */
    public void setData(EdgeDataType newData)
    {
        this.data = newData;
    }

    /**
     * Returns a the end node of this edge.
     * 
     * @return End node of this edge.
     */
    public GraphNode< NodeDataType , EdgeDataType > getEndNode()
    {
        return endNode;
    }

    /**
     * Sets a the end node of this edge.
     * 
     * @param endNode End node of this edge.
     */
    protected void setEndNode(GraphNode< NodeDataType , EdgeDataType > endNode)
    {
        this.endNode = endNode;
    }

    /**
     * Returns the start node of this edge.
     * 
     * @return Start node of this edge.
     */
    public GraphNode< NodeDataType , EdgeDataType > getStartNode()
    {
        return startNode;
    }

    /**
     * Sets the start node of this edge.
     * 
     * @param startNode Start node of this edge.
     */
    protected void setStartNode(GraphNode< NodeDataType , EdgeDataType > startNode)
    {
        this.startNode = startNode;
    }

    @SuppressWarnings("unchecked")
    public boolean equals(Object object)
    {
        if ((object == null) || (!(object instanceof GraphEdge)))
        {
            return false;
        }

        GraphEdge peerEdge = (GraphEdge) object;
        if (peerEdge.startNode.equals(startNode)
                && peerEdge.endNode.equals(endNode))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        int hashCode = 13;
        hashCode = Util.updateHash(hashCode , startNode.hashCode());
        hashCode = Util.updateHash(hashCode , endNode.hashCode());

        return hashCode;
    }

    public String toString()
    {
        return data.toString();
    }

    /**
     * Clones this edge, but without any source/destination specified.
     * 
     * @return Cloned edge.
     */
    public GraphEdge< NodeDataType , EdgeDataType > getClonedEdgeWithoutNodes()
    {
        return new GraphEdge< NodeDataType , EdgeDataType >(data);
    }
}
