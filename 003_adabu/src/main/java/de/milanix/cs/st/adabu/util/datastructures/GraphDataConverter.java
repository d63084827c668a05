package de.milanix.cs.st.adabu.util.datastructures;

/**
 * A helper class for data converter from one data type to another.
 */
public interface GraphDataConverter< NodeDataType , EdgeDataType >
{
    /**
     * Converts node data of a node in the old graph and creates and returns the
     * corresponding new data object to be used in the new graph.
     * 
     * @param nodeData Node data object in the old graph.
     * @return Data object to be used in the new graph.
     */
    public Object convertNodeData(Object nodeData);
    /**
     * Converts edge data of an edge in the old graph and creates and returns
     * the corresponding new data object to be used in the new graph.
     * 
     * @param edgeData Edge data object in the old graph.
     * @return Data object to be used in the new graph.
     */
    public Object convertEdgeData(Object edgeData);
}
