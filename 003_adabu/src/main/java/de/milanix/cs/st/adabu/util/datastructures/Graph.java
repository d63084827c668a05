package de.milanix.cs.st.adabu.util.datastructures;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

// TODO Maybe add an undirected flag, which fills incoming/outgoing edges
// automatically in case an element is inserted
// TODO include multi edge assertions
//TODO more precise asserts
/*
 *         A generic graph class.
 * 
 *         The graph implementation currently does not support multi-edges, i.e.
 *         two or more objects of type GraphEdge which are equal (and therefore
 *         would have identical start (resp. end) nodes. Currently such
 *         multi-edges will overwrite each other.
 */
public class Graph<NodeDataType , EdgeDataType> implements Serializable
{
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1032646112126670978L;
    /**
     * A helper class, used to merge edge data.
     */
    public static class EdgeDataMerger
    {
        /**
         * Merges two edge data objects and returns the new object.
         * 
         * @param edgeData1 first edge data.
         * @param edgeData2 second edge data.
         * @return merged data object.
         */
        public Object mergeEdgeData(Object edgeData1 , Object edgeData2)
        {
            return null;
        }
    }

    /**
     * Breadth-first iterator (w/ cycle detection and cutoff).
     */
    private class BreadthFirstIterator implements
            Iterator< GraphNode< NodeDataType , EdgeDataType >>
    {
        /**
         * This list is used (in a queue fashion) to determine the order in
         * which new nodes are processed.
         */
        private LinkedList< GraphNode< NodeDataType , EdgeDataType >> queue =
                null;

        /**
         * This is used to keep track of each node's distance from the starting
         * node.
         */
        private HashMap< GraphNode< NodeDataType , EdgeDataType > , Integer > graphNodeToDistanceMap =
                null;

        /**
         * Maximum depth to iterate to. -1 means no depth limitation will be
         * obeyed.
         */
        private int maxDepth;

        /**
         * Constructor.
         * 
         * @param startNode Node to start from.
         * @param maxDepth The maximum depth to traverse. -1 means no depth
         *            limitation will be obeyed.
         */
        public BreadthFirstIterator(GraphNode< NodeDataType , EdgeDataType > startNode , int maxDepth)
        {
            queue = new LinkedList< GraphNode< NodeDataType , EdgeDataType >>();
            graphNodeToDistanceMap =
                    new HashMap< GraphNode< NodeDataType , EdgeDataType > , Integer >();

            graphNodeToDistanceMap.put(startNode , Integer.valueOf(0));
            queue.add(startNode);
            this.maxDepth = maxDepth;
        }

        @Override
        public boolean hasNext()
        {
            return !queue.isEmpty();
        }

        @Override
        public GraphNode< NodeDataType , EdgeDataType > next()
        {
            if (hasNext())
            {
                GraphNode< NodeDataType , EdgeDataType > node = queue.removeFirst();
                int currentDepth =
                        graphNodeToDistanceMap.get(node).intValue();

                if ((maxDepth == -1) || (currentDepth < maxDepth))
                {
                    for (GraphNode< NodeDataType , EdgeDataType > successorNode : node
                            .getSuccessorNodes())
                    {
                        if (!graphNodeToDistanceMap
                                .containsKey(successorNode))
                        {
                            graphNodeToDistanceMap.put(successorNode ,
                                    Integer.valueOf(currentDepth + 1));
                            queue.addLast(successorNode);
                        }
                    }
                }

                return node;
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Constructor used to convert a graph.
     * 
     * @param oldGraph Old graph to convert node/edge data types in.
     * @param dataConverter This interface is used to convert node/edge data in
     *            the old graph to new data used in the new graph.
     */
    public Graph(Graph oldGraph , GraphDataConverter dataConverter)
    {
        this();
        convertGraph(oldGraph , dataConverter);
    }

    /**
     * Default constructor.
     */
    public Graph()
    {
        nodes = new Vector< GraphNode< NodeDataType , EdgeDataType >>();
        edges = new Vector< GraphEdge< NodeDataType , EdgeDataType >>();
        dataInGraph =
                new HashMap< NodeDataType , GraphNode< NodeDataType , EdgeDataType >>();
        edgeSet =
                new HashMap< GraphEdge< NodeDataType , EdgeDataType > , GraphEdge< NodeDataType , EdgeDataType >>();
    }

    /**
     * Converts a graph of type Graph< OldNodeDataType, OldEdgeDataType> into a
     * graph of type Graph< NodeDataType, EdgeDataType> using converter to
     * convert node/edge data.
     * 
     * @param oldGraph Old graph to convert node/edge data types in.
     * @param dataConverter This interface is used to convert node/edge data in
     *            the old graph to new data used in the new graph.
     */
    private void convertGraph(Graph< NodeDataType , EdgeDataType > oldGraph ,
            GraphDataConverter dataConverter)
    {
        HashMap< GraphNode , GraphNode< NodeDataType , EdgeDataType >> oldToNewNodeMap =
                new HashMap< GraphNode , GraphNode< NodeDataType , EdgeDataType >>();

        /* Create all graph nodes in the new graph. */
        Iterator< GraphNode< NodeDataType , EdgeDataType >> nodeIterator =
                oldGraph.nodes.iterator();
        while (nodeIterator.hasNext())
        {
            GraphNode node = nodeIterator.next();
            NodeDataType nodeData =
                    (NodeDataType) dataConverter.convertNodeData(node
                            .getData());
            GraphNode< NodeDataType , EdgeDataType > newNode =
                    new GraphNode< NodeDataType , EdgeDataType >(nodeData);
            nodes.add(newNode);
            dataInGraph.put(nodeData , newNode);
            oldToNewNodeMap.put(node , newNode);
        }

        /* Create all edges in the new graph. */
        Iterator< GraphEdge< NodeDataType , EdgeDataType >> edgeIterator =
                oldGraph.edges.iterator();
        while (edgeIterator.hasNext())
        {
            GraphEdge edge = edgeIterator.next();
            EdgeDataType edgeData =
                    (EdgeDataType) dataConverter.convertEdgeData(edge
                            .getData());
            GraphEdge< NodeDataType , EdgeDataType > newEdge =
                    new GraphEdge< NodeDataType , EdgeDataType >(edgeData ,
                            oldToNewNodeMap.get(edge.getStartNode()) ,
                            oldToNewNodeMap.get(edge.getEndNode()));
            newEdge.getStartNode().addOutgoingEdge(newEdge);
            newEdge.getEndNode().addIncomingEdge(newEdge);
            edges.add(newEdge);
            edgeSet.put(newEdge , newEdge);
        }
    }

    /**
     * Creates a new node with the given data and adds it to the graph.
     * 
     * @param data Data to set.
     * @return Newly created node.
     */
    @SuppressWarnings("unchecked")
    public GraphNode< NodeDataType , EdgeDataType > createNode(NodeDataType data)
    {
        assert data != null;
        final GraphNode< NodeDataType , EdgeDataType > node =
                new GraphNode< NodeDataType , EdgeDataType >(data);
        dataInGraph.put(data , node);
        nodes.add(node);

        return node;
    }

    /**
     * rehash the underlying data structure, only copies keys, i.e. does not
     * actually copy the data. This is helpful in cases where the node data type
     * changed the hashcode.
     * 
     * @param map to be rehashed map.
     * 
     * @return a new map with the same entries, hashed anew
     */
    private HashMap rehash(HashMap map)
    {
        HashMap result = new HashMap(map.size());
        result.putAll(map);
        return result;
    }

    /**
     * rehash the underlying data structures, subsequently HashSets will be
     * relabeled to represent new hash values after modifications made to the
     * map.
     */
    public synchronized void rehash()
    {
        dataInGraph = rehash(dataInGraph);
        edgeSet = rehash(edgeSet);
    }

    /**
     * A little hack, in order to discover inconsistencies early on.
     */
    public void doSanityCheck()
    {
        Iterator< GraphNode< NodeDataType , EdgeDataType >> nodeIterator =
                nodes.iterator();

        while (nodeIterator.hasNext())
        {
            GraphNode< NodeDataType , EdgeDataType > node =
                    nodeIterator.next();
            Iterator< GraphEdge< NodeDataType , EdgeDataType >> edgeIterator =
                    node.getOutgoingEdges().iterator();
            while (edgeIterator.hasNext())
            {
                GraphEdge< NodeDataType , EdgeDataType > edge =
                        edgeIterator.next();
                if (!edge.getEndNode().hasIncomingEdgeFromNode(node))
                {
                    throw new RuntimeException(
                            "In/Out sanity check failed for node\n"
                                    + node.displayNode() + "\n and "
                                    + edge.getEndNode().displayNode());
                }
            }
        }
    }

    /**
     * Checks if there is an edge from startNode to endNode.
     * 
     * @param startNode Start node.
     * @param endNode End node.
     * @return Whether such an edge exists.
     */
    public boolean containsEdge(GraphNode< NodeDataType , EdgeDataType > startNode , GraphNode< NodeDataType , EdgeDataType > endNode)
    {
        assert ((startNode != null) && (endNode != null));
        return startNode.hasOutgoingEdgeToNode(endNode);
    }

    /**
     * Creates an edge with the given data from startNode to endNode.
     * 
     * @param data Data for the edge to be created.
     * @param startNode Start node.
     * @param endNode End node.
     * @return Newly created edge.
     * @throws IllegalArgumentException If startNode and endNode are not part of
     *             this graph (resp.) or if there exists an edge from startNode
     *             to endNode.
     */
    public GraphEdge< NodeDataType , EdgeDataType > createEdge(EdgeDataType data ,
            GraphNode< NodeDataType , EdgeDataType > startNode ,
            GraphNode< NodeDataType , EdgeDataType > endNode) throws IllegalArgumentException
    {
        assert ((data != null) && (startNode != null) && (endNode != null));

        GraphEdge< NodeDataType , EdgeDataType > edge =
                new GraphEdge< NodeDataType , EdgeDataType >(data , startNode ,
                        endNode);
        if (edgeSet.containsKey(edge))
        {
            throw new IllegalArgumentException("Node "
                    + startNode.getData() + " already has an edge to "
                    + endNode.getData());
        }
        if (!dataInGraph.containsKey(startNode.getData()))
        {
            throw new IllegalArgumentException("Node "
                    + startNode.getData()
                    + " is not part of this graph.");
        }
        if (!dataInGraph.containsKey(endNode.getData()))
        {
            throw new IllegalArgumentException("Node "
                    + endNode.getData()
                    + " is not part of this graph.");
        }
        startNode.addOutgoingEdge(edge);
        endNode.addIncomingEdge(edge);
        edges.add(edge);
        edgeSet.put(edge , edge);

        return edge;
    }

    /**
     * Returns all nodes in the graph.
     * 
     * @return All nodes in the graph.
     */
    public Vector< GraphNode< NodeDataType , EdgeDataType >> getNodes()
    {
        // Returns the internal vector, not a copy.
        return nodes;
    }

    /**
     * Returns whetherGraph object contains a node for the given node data.
     * 
     * @param data Data of the node as which the node is identified.
     * @return Whether graphobject contains a node for the given node data.
     */
    public boolean containsNodeForData(NodeDataType data)
    {
        return dataInGraph.containsKey(data);
    }

    /**
     * Returns the node for the given data, if such a node exists in the graph.
     * Returns null otherwise.
     * 
     * @param data Data of the node as which the node is identified.
     * @return The node for the given data, if such a node exists in the graph.
     */
    public GraphNode< NodeDataType , EdgeDataType > getNodeForData(NodeDataType data)
    {
        assert (data != null);
        return dataInGraph.get(data);
    }

    // overrides java.lang.Object#toString()
    /**
     * Create a dotty representation of the graph.
     */
    @Override
    public String toString()
    {
        return createDottyRepresentation();
    }

    /**
     * This method creates a string representation of a graph that is similar to
     * the dot file representation but easier to read.
     * 
     * @return String representation of the graph.
     */
    public String toSimpleString()
    {
        StringBuffer result = new StringBuffer();

        Iterator< GraphNode< NodeDataType , EdgeDataType >> scanner =
                nodes.iterator();
        while (scanner.hasNext())
        {
            result.append(scanner.next().displayNode());
        }

        return result.toString();
    }

    /**
     * Removes the given edge from the graph.
     * 
     * @param edge Edge to remove.
     * @throws NoSuchElementException If the given edge does not exist in the
     *             graph.
     */
    public void removeEdge(GraphEdge< NodeDataType , EdgeDataType > edge) throws NoSuchElementException
    {
        assert (edge != null);

        if (!edgeSet.containsKey(edge))
        {
            throw new NoSuchElementException("No edge from "
                    + edge.getStartNode() + " to " + edge.getEndNode()
                    + " found in graph.");
        }

        edge.getStartNode().removeOutgoingEdge(edge);
        edge.getEndNode().removeIncomingEdge(edge);
        edges.remove(edge);
        edgeSet.remove(edge);
    }

    /**
     * Removes the edge from startNode to endNode from the graph.
     * 
     * @param startNode Start node.
     * @param endNode End node.
     * @throws NoSuchElementException If there is no edge from startNode to
     *             endNode in the graph.
     */
    public void removeEdge(GraphNode< NodeDataType , EdgeDataType > startNode , GraphNode< NodeDataType , EdgeDataType > endNode) throws NoSuchElementException
    {
        GraphEdge< NodeDataType , EdgeDataType > edge =
                edgeSet.get(new GraphEdge< NodeDataType , EdgeDataType >(null ,
                        startNode , endNode));
        if (edge == null)
        {
            throw new NoSuchElementException("No edge from " + startNode
                    + " to " + endNode + " found in graph.");
        }
        removeEdge(edge);
    }

    /**
     * Removes the node with the given data and all its edges from the graph.
     * Note that if all nodes for a given data object X are supposed to be
     * removed, then it not sufficient to simply call removeNode(X), but rather
     * a block of two statements is needed:
     * <p>
     * removeNode(X)
     * <p>
     * rehash()
     * <p>
     * as the rehash() method needs to be called for HashMap to update itself
     * (due to the possibility ambiguous keys).
     * 
     * @param node Node to remove.
     * @throws NoSuchElementException If no node with the given data object
     *             exists in the graph.
     */
    @SuppressWarnings("unchecked")
    public void removeNode(GraphNode< NodeDataType , EdgeDataType > node) throws NoSuchElementException
    {
        assert (node != null);

        if (!dataInGraph.containsKey(node.getData()))
        {
            throw new NoSuchElementException("No node with data "
                    + node.getData() + " found in graph.");
        }

        dataInGraph.remove(node.getData());
        nodes.remove(node);

        Vector< GraphNode< NodeDataType , EdgeDataType >> nodeList =
                node.getPredecessorNodes();
        Iterator< GraphNode< NodeDataType , EdgeDataType >> nodeIterator =
                nodeList.iterator();
        while (nodeIterator.hasNext())
        {
            GraphNode< NodeDataType , EdgeDataType > peerNode =
                    nodeIterator.next();
            removeEdge(peerNode , node);
        }

        nodeList = node.getSuccessorNodes();
        nodeIterator = nodeList.iterator();
        while (nodeIterator.hasNext())
        {
            GraphNode< NodeDataType , EdgeDataType > peerNode =
                    nodeIterator.next();
            removeEdge(node , peerNode);
        }
    }

    /**
     * Returns a String containing dotty representation of this graph.
     * 
     * @return Dotty representation of this graph.
     */
    public String createDottyRepresentation()
    {
        return createDottyRepresentation(null , null);
    }

    /**
     * Returns a String containing dotty representation of this graph in which
     * nodes and edges have user-defined labels.
     * 
     * @param nodeFormatter A helper class that returns a String
     *            representation of node data used as node labels in the dotty
     *            file
     * @param edgeFormatter A helper class that returns a String representation
     *            of edge data used as edge labels in the dotty file
     * @return Dotty representation of this graph.
     */
    public String createDottyRepresentation(IFormatter< NodeDataType > nodeFormatter ,
            IFormatter< EdgeDataType > edgeFormatter)
    {
        int nodeIDCounter = 0;
        StringBuffer result = new StringBuffer();
        result.append("digraph automaton {\n");
        // TODO: This should probably not be hardcoded
        result.append("\tpage=\"9,11\";\n");
        result.append("\tsize=\"9,11\";\n");

        Iterator< GraphNode< NodeDataType , EdgeDataType >> nodeIterator;
        final Iterator< GraphEdge< NodeDataType , EdgeDataType >> edgeIterator;

        HashMap< GraphNode , Integer > nodeToIdMap = new HashMap< GraphNode , Integer >();
        nodeIterator = getNodes().iterator();
        while (nodeIterator.hasNext())
        {
            GraphNode< NodeDataType , EdgeDataType > node =
                    nodeIterator.next();
            nodeToIdMap.put(node , Integer.valueOf(nodeIDCounter));
            ++nodeIDCounter;
        }

        /* Edges. */
        edgeIterator = getEdges().iterator();
        while (edgeIterator.hasNext())
        {
            GraphEdge< NodeDataType , EdgeDataType > edge =
                    edgeIterator.next();
            result.append("\t" + nodeToIdMap.get(edge.getStartNode())
                    + " -> " + nodeToIdMap.get(edge.getEndNode()));
            result.append(" [label=\"");
            if (edgeFormatter != null)
            {
                result.append(edgeFormatter.format(edge.getData()));
            }
            else
            {
                result.append(edge.getData());
            }
            result.append("\"];\n");
        }

        /* Nodes. */
        nodeIterator = getNodes().iterator();
        while (nodeIterator.hasNext())
        {
            GraphNode< NodeDataType , EdgeDataType > node =
                    nodeIterator.next();
            if (nodeFormatter != null)
            {
                result.append("\t" + nodeToIdMap.get(node)
                        + " [label=\"" + nodeFormatter.format(node.getData())
                        + "\"];\n");
            }
            else
            {
                result.append("\t" + nodeToIdMap.get(node)
                        + " [label=\"" + node.getData() + "\"];\n");
            }
        }

        result.append("}\n");

        return result.toString();
    }

    /**
     * Adds the given graph to this graph.
     * 
     * TODO This function should probably also take an argument that would
     * indicate what to do if an edge with the same start, end nodes and edge
     * data (data in terms of equals()) already exists in THIS graph (two
     * options: fail or leave no duplicates).
     * 
     * @param graph Graph to add to this graph.
     * @param merger Class used for merging edge data.
     * @return A new graph (containing the old one).
     */
    public Graph mergeGraph(Graph< NodeDataType , EdgeDataType > graph , EdgeDataMerger merger)
    {
        assert ((graph != null) && (merger != null));

        Vector graphs = new Vector();
        graphs.add(this);
        graphs.add(graph);
        return mergeGraphs(graphs , merger);
    }

    /**
     * Merges a set of graphs, passed as a vector parameter.
     * 
     * @param graphs Vector of graphs to merge. The vector is assumed to be
     *            non-null and contain objects of class Graph only.
     * @param merger Class used for merging edge data.
     * @return A new merged graph.
     */
    public static Graph mergeGraphs(Vector< Graph > graphs , EdgeDataMerger merger)
    {
        assert ((graphs != null) && (merger != null));

        Graph result = new Graph();
        Iterator< Graph > graphIterator = graphs.iterator();

        /* First add all nodes from all graphs to avoid dead ends. */
        while (graphIterator.hasNext())
        {
            Graph currentGraph = graphIterator.next();
            Iterator< GraphNode > nodeIterator =
                    currentGraph.getNodes().iterator();
            while (nodeIterator.hasNext())
            {
                GraphNode node = nodeIterator.next();
                if (!result.containsNodeForData(node.getData()))
                {
                    result.createNode(node.getData());
                }
            }
        }

        /* Now add all edges. */
        graphIterator = graphs.iterator();
        while (graphIterator.hasNext())
        {
            Graph currentGraph = graphIterator.next();
            Iterator< GraphEdge > edgeIterator =
                    currentGraph.getEdges().iterator();
            while (edgeIterator.hasNext())
            {
                GraphEdge edge = edgeIterator.next();
                GraphNode startNode =
                        result.getNodeForData(edge.getStartNode()
                                .getData());
                GraphNode endNode =
                        result.getNodeForData(edge.getEndNode().getData());
                GraphEdge newEdge =
                        startNode.getOutgoingEdgeToNode(endNode);
                if (newEdge == null)
                {
                    newEdge =
                            result.createEdge(edge.getData() , startNode ,
                                    endNode);
                }
                else
                {
                    newEdge.setData(merger.mergeEdgeData(
                            newEdge.getData() , edge.getData()));
                }
            }
        }

        return result;
    }

    /**
     * Save this graph to a file.
     * 
     * @param fileName File name to save the graph to.
     * @throws IOException If an I/O error occurs.
     */
    public synchronized void saveGraph(String fileName) throws IOException
    {
        assert (fileName != null);

        FileOutputStream fileOutputStream = null;

        try
        {
            fileOutputStream = new FileOutputStream(fileName);
            ObjectOutputStream objectOutputStream =
                    new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(this);
        }
        finally
        {
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }
    }

    /**
     * Load graph from a file.
     * 
     * @param fileName File name to load the graph from.
     * @return Graph object read from the FIle.
     * @throws IOException If an I/O error occurs.
     */
    public static Graph readFromFile(String fileName) throws IOException
    {
        assert (fileName != null);

        FileInputStream fileInputStream = null;

        try
        {
            fileInputStream = new FileInputStream(fileName);
            ObjectInputStream objectInputStream =
                    new ObjectInputStream(fileInputStream);
            try
            {
                return (Graph) objectInputStream.readObject();
            }
            catch (ClassNotFoundException noSuchClass)
            {
                throw new IOException("Unable to load class "
                        + noSuchClass.getMessage());
            }
        }
        finally
        {
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }
    }

    /**
     * Save a dotty representation of this graph to a file.
     * 
     * @param fileName Name of the file to save the dotty representation to.
     * @throws IOException If an I/O error occurs.
     */
    public void saveDottyRepresentation(String fileName) throws IOException
    {
        assert (fileName != null);

        FileOutputStream fileOutputStream = null;
        final String dottyRepresentation = createDottyRepresentation();

        try
        {
            fileOutputStream = new FileOutputStream(fileName);
            PrintWriter writer =
                    new PrintWriter(new OutputStreamWriter(fileOutputStream));
            writer.write(dottyRepresentation);
            writer.flush();
        }
        finally
        {
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }
    }

    /**
     * Returns a breadth-first iterator starting from the given node.
     * 
     * @param startNode Starting node from which to iterate.
     * @return Breadth-first iterator starting from the given node.
     */
    public Iterator< GraphNode< NodeDataType , EdgeDataType >> getBreadthFirstIterator(final GraphNode< NodeDataType , EdgeDataType > startNode)
    {
        return getBreadthFirstIterator(startNode , -1);
    }

    /**
     * Returns a breadth-first iterator starting from the given node. Iteration
     * stops at maxDepth levels down each branch.
     * 
     * @param startNode Starting node from which to iterate.
     * @param maxDepth Maximum iteration depth, counting from the starting node.
     *            -1 means no depth limitation will be obeyed.
     * @return Breadth-first iterator starting from the given node.
     */
    public Iterator< GraphNode< NodeDataType , EdgeDataType >> getBreadthFirstIterator(final GraphNode< NodeDataType , EdgeDataType > startNode ,
            final int maxDepth)
    {
        assert ((startNode != null) && ((maxDepth == -1) || (maxDepth > 0)));
        return new BreadthFirstIterator(startNode , maxDepth);
    }

    /**
     * All the nodes in the graph.
     */
    private Vector< GraphNode< NodeDataType , EdgeDataType >> nodes = null;

    /**
     * Vector of all graph edges (used to create a dotty representation of the
     * graph).
     */
    private Vector< GraphEdge< NodeDataType , EdgeDataType >> edges = null;

    /**
     * Map mapping node data to nodes.
     */
    private HashMap< NodeDataType , GraphNode< NodeDataType , EdgeDataType >> dataInGraph =
            null;

    /**
     * Map consisting of all edges in the graph (indexed by start and end
     * nodes).
     */
    private HashMap< GraphEdge< NodeDataType , EdgeDataType > , GraphEdge< NodeDataType , EdgeDataType >> edgeSet =
            null;

    /**
     * Computes a hashcode from the nodes, the edges and the edge data.
     * 
     * @return Computed hashcode.
     */
    public int hashCode()
    {
        int result = 13;
        for (GraphNode< NodeDataType , EdgeDataType > node : getNodes())
        {
            result += node.hashCode();
        }
        for (GraphEdge< NodeDataType , EdgeDataType > edge : getEdges())
        {
            result += edge.hashCode() + edge.getData().hashCode();
        }

        return result;
    }

    /**
     * Returns the number of nodes in this graph.
     * 
     * @return the number of nodes in this graph.
     */
    public int getNumberOfNodes()
    {
        return getNodes().size();
    }

    /**
     * Returns the number of edge in this graph.
     * 
     * @return the number of edge in this graph.
     */
    public int getNumberOfEdges()
    {
        return getEdges().size();
    }

    /**
     * Checks whether the given object is equal to this graph.
     * 
     * @param object Object to compare to this graph.
     * @return True if the given object is a graph equal to this graph; false
     *         otherwise.
     */
    public boolean equals(Object object)
    {
        if ((object == null) || (!(object instanceof Graph)))
        {
            return false;
        }

        Graph peerGraph = (Graph) object;

        HashSet< GraphNode > peerGraphNodes =
                new HashSet< GraphNode >(peerGraph.getNodes());
        HashSet< GraphNode< NodeDataType , EdgeDataType > > thisGraphNodes =
                new HashSet< GraphNode< NodeDataType , EdgeDataType > >(getNodes());

        /* Check that for each node in this graph there is a node with */
        /* equal data and equal outgoing edges in the other graph. */
        for (GraphNode< NodeDataType , EdgeDataType > thisGraphNode : thisGraphNodes)
        {
            if (!peerGraph.containsNodeForData(thisGraphNode.getData()))
            {
                return false;
            }

            GraphNode peerGraphNode =
                    peerGraph.getNodeForData(thisGraphNode.getData());
            if (peerGraphNode.getOutgoingEdges().size() != thisGraphNode
                    .getOutgoingEdges().size())
            {
                return false;
            }

            /* Check all outgoing edges. */
            Vector< GraphEdge< NodeDataType , EdgeDataType >> thisGraphNodeEdges =
                    thisGraphNode.getOutgoingEdges();
            for (GraphEdge< NodeDataType , EdgeDataType > thisGraphNodeOutgoingEdge : thisGraphNodeEdges)
            {
                GraphNode< NodeDataType , EdgeDataType > thisEdgeEndNode =
                        thisGraphNodeOutgoingEdge.getEndNode();
                if (peerGraph
                        .containsNodeForData(thisEdgeEndNode.getData()))
                {
                    GraphNode peerEdgeEndNode =
                            peerGraph.getNodeForData(thisEdgeEndNode
                                    .getData());
                    GraphEdge peerNodeOutgoingEdge =
                            peerGraphNode
                                    .getOutgoingEdgeToNode(peerEdgeEndNode);
                    if (peerNodeOutgoingEdge == null)
                    {
                        return false;
                    }
                    else
                    {
                        if (!thisGraphNodeOutgoingEdge.getData().equals(
                                peerNodeOutgoingEdge.getData()))
                        {
                            return false;
                        }
                    }
                }
                else
                {
                    return false;
                }
            }
        }

        /* Now we have to make sure the other graph does not have any */
        /* more nodes. */
        for (GraphNode peerGraphNode : peerGraphNodes)
        {
            if (!thisGraphNodes.contains(peerGraphNode))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns all edges in the graph (the internal vector, not a copy).
     * 
     * @return All edges in the graph.
     */
    public Vector< GraphEdge< NodeDataType , EdgeDataType >> getEdges()
    {
        return edges;
    }
}
