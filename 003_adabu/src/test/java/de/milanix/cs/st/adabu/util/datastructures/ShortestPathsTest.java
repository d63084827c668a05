/*
 * Builds a six-node directed graph whose edges are named after their start and end letters. It
 * checks the all-pairs Floyd-Warshall, Dijkstra, graph copying, and the JUNG-based Floyd-Warshall
 * on it. Edge lengths come from measurers that give most edges 1 and make a -> e longer. That
 * makes the two three-edge routes, over b and over c, the shortest. JUnit builds a new instance
 * for each test, so the constructor gives each test its own fresh graph.
 */
package de.milanix.cs.st.adabu.util.datastructures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.util.datastructures.assp.ASSPPResult;
import de.milanix.cs.st.adabu.util.datastructures.assp.FloydWarshall;
import de.milanix.cs.st.adabu.util.datastructures.sssp.Dijkstra;
import de.milanix.cs.st.adabu.util.jung.EdgeContainer;
import de.milanix.cs.st.adabu.util.jung.IJungDistanceMeasurer;
import de.milanix.cs.st.adabu.util.jung.JungASSPResult;
import de.milanix.cs.st.adabu.util.jung.JungFloydWarshall;
import de.milanix.cs.st.adabu.util.jung.JungPath;
import de.milanix.cs.st.adabu.util.jung.JungUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import edu.uci.ics.jung.graph.DirectedGraph;

/**
 * a -> b -> d, a -> c -> d, d -> e, a -> e (long), and a lone node f.
 */
public class ShortestPathsTest {

    private Graph<String, String> graph = new Graph<String, String>();

    public ShortestPathsTest() {
        for (String node : new String[] { "a", "b", "c", "d", "e", "f" }) {
            graph.createNode(node);
        }
        for (String edge : new String[] { "ab", "ac", "bd", "cd", "de", "ae" }) {
            // The first letter names the start node and the rest names the end node, so bd runs
            // from b to d.
            graph.createEdge(edge, graph.getNodeForData(edge.substring(0, 1)),
                    graph.getNodeForData(edge.substring(1)));
        }
    }

    /**
     * Takes both plain GraphEdge paths and JUNG EdgeContainer paths and joins their edge data with
     * spaces, for example "ab bd de".
     */
    private static String edges(Iterable<?> path) {
        StringBuffer result = new StringBuffer();
        for (Object edge : path) {
            result.append(edge instanceof GraphEdge ? ((GraphEdge<?, ?>) edge).getData()
                    : ((EdgeContainer<?, ?>) edge).getData()).append(' ');
        }
        return result.toString().trim();
    }

    @Test
    public void floydWarshallFindsAllShortestPaths() {
        ASSPPResult<String, String> result = new FloydWarshall<String, String>().getShortestPaths(graph,
                new IEdgeLengthMeasurer<String, String>() {
                    @Override
                    public double getEdgeLength(GraphEdge<String, String> edge) {
                        // With a -> e costing 5, each route over b or c costs 3 and wins.
                        return edge.getData().equals("ae") ? 5 : 1;
                    }
                });
        GraphNode<String, String> a = graph.getNodeForData("a");
        Set<String> paths = new HashSet<String>();
        for (Path<String, String> path : result.getAllShortestPaths(a, graph.getNodeForData("e"))) {
            // length counts edges, so each of the two shortest routes has 3.
            assertEquals(3, path.length());
            paths.add(edges(path));
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("ab bd de", "ac cd de")), paths);
        assertEquals(3.0, result.getDistance(a, graph.getNodeForData("e")), 0);

        // A node reaches itself by exactly one path with no edges.
        Vector<Path<String, String>> self = result.getAllShortestPaths(a, a);
        assertEquals(1, self.size());
        assertEquals(0, self.get(0).length());
        // No edge leads into a, so nothing reaches it from e. The lone node f has no edges at all,
        // and its distance comes back as Double.MAX_VALUE.
        assertTrue(result.getAllShortestPaths(graph.getNodeForData("e"), a).isEmpty());
        assertEquals(Double.MAX_VALUE, result.getDistance(a, graph.getNodeForData("f")), 0);
    }

    /** Every edge is 1 long, but a -> e and b -> d are as given. */
    private static IEdgeLengthMeasurer<String, String> lengths(final double ae, final double bd) {
        return new IEdgeLengthMeasurer<String, String>() {
            @Override
            public double getEdgeLength(GraphEdge<String, String> edge) {
                // Any edge other than ae and bd has length 1.
                return edge.getData().equals("ae") ? ae : edge.getData().equals("bd") ? bd : 1;
            }
        };
    }

    @Test(timeout = 10000)
    public void floydWarshallFindsNoPathIntoAPartTheStartCannotReach() {
        Graph<String, String> dense = new Graph<String, String>();
        GraphNode<String, String> start = dense.createNode("s");
        for (int i = 0; i < 12; i++) {
            dense.createNode("n" + i);
        }
        for (GraphNode<String, String> from : dense.getNodes()) {
            for (GraphNode<String, String> to : dense.getNodes()) {
                // s gets no outgoing edges but receives one from each of the 12 other nodes, which
                // are all linked to each other both ways: 12 times 12, so 144 edges.
                if (from != start && from != to) {
                    dense.createEdge(from.getData() + to.getData(), from, to);
                }
            }
        }
        ASSPPResult<String, String> result = new FloydWarshall<String, String>().getShortestPaths(dense, lengths(1, 1));
        // Nothing can be reached from s. Between n1 and n0 only the direct edge, of length 1, is
        // shortest, because every detour has length 2 or more.
        assertTrue(result.getAllShortestPaths(start, dense.getNodeForData("n0")).isEmpty());
        assertEquals(1, result.getAllShortestPaths(dense.getNodeForData("n1"), dense.getNodeForData("n0")).size());
    }

    @Test(timeout = 10000)
    public void dijkstraFindsAShortestPath() {
        Dijkstra dijkstra = new Dijkstra();
        GraphNode<String, String> a = graph.getNodeForData("a");
        GraphNode<String, String> e = graph.getNodeForData("e");
        // With every edge 1, the direct edge a -> e, of length 1, beats both routes of length 3.
        Vector<Path<String, String>> direct = dijkstra.getShortestPaths(graph, a, e, lengths(1, 1));
        assertEquals(1, direct.size());
        assertEquals("ae", edges(direct.get(0)));

        // b and c are both 1 away from a; only the way over c is short
        Vector<Path<String, String>> overC = dijkstra.getShortestPaths(graph, a, e, lengths(10, 5));
        // With ae at 10 and bd at 5, the route over b costs 7, the one over c costs 3, and the
        // direct edge costs 10.
        assertEquals(1, overC.size());
        assertEquals("ac cd de", edges(overC.get(0)));
        assertTrue(dijkstra.getShortestPaths(graph, a, graph.getNodeForData("f"), lengths(1, 1)).isEmpty());
    }

    @Test
    public void convertedGraphKeepsItsEdges() {
        // Identity converters: the copy must equal the original graph.
        Graph<String, String> copy = new Graph<String, String>(graph, new GraphDataConverter<String, String>() {
            @Override
            public Object convertNodeData(Object nodeData) {
                return nodeData;
            }

            @Override
            public Object convertEdgeData(Object edgeData) {
                return edgeData;
            }
        });
        assertEquals(graph, copy);
    }

    @Test
    public void jungFloydWarshallFindsAllShortestPaths() {
        // The conversion wraps each edge in an EdgeContainer, and the edges helper reads its data
        // back.
        DirectedGraph<String, EdgeContainer<String, String>> jungGraph = JungUtil
                .convertToJungSparseMultiGraph(graph);
        JungASSPResult<String, EdgeContainer<String, String>> result = new JungFloydWarshall<String, EdgeContainer<String, String>>()
                .getShortestPaths(jungGraph, new IJungDistanceMeasurer<String, EdgeContainer<String, String>>() {
                    @Override
                    public double getEdgeLength(String startNode, String endNode,
                            edu.uci.ics.jung.graph.Graph<String, EdgeContainer<String, String>> graph) {
                        // This measurer looks only at the endpoints, giving a -> e a length of 5
                        // and every other edge 1, as in the first test.
                        return startNode.equals("a") && endNode.equals("e") ? 5 : 1;
                    }
                });
        Set<String> paths = new HashSet<String>();
        for (JungPath<String, EdgeContainer<String, String>> path : result.getAllShortestPaths("a", "e")) {
            // JUNG paths count nodes, not edges: 4 nodes for 3 edges, and 1 node for the empty
            // path from d to d.
            assertEquals(4, path.getNumberOfNodesOnPath());
            paths.add(edges(path));
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("ab bd de", "ac cd de")), paths);

        List<JungPath<String, EdgeContainer<String, String>>> self = result.getAllShortestPaths("d", "d");
        assertEquals(1, self.size());
        assertEquals(1, self.get(0).getNumberOfNodesOnPath());
        assertTrue(result.getAllShortestPaths("e", "a").isEmpty());
        assertTrue(result.getAllShortestPaths("a", "f").isEmpty());
        // A vertex that is not in the graph gives an empty list rather than an exception.
        assertTrue(result.getAllShortestPaths("a", "nowhere").isEmpty());
    }
}
