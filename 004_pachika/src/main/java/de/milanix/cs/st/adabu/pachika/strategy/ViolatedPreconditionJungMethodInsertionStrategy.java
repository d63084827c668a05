package de.milanix.cs.st.adabu.pachika.strategy;

import de.milanix.cs.st.adabu.core.CallStack;
import de.milanix.cs.st.adabu.core.InvokedMethod;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.pachika.BasicModifierGenerator;
import de.milanix.cs.st.adabu.pachika.JavaClass;
import de.milanix.cs.st.adabu.pachika.Violation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.jung.EdgeContainer;
import de.milanix.cs.st.adabu.util.jung.IJungASSPAlgorithm;
import de.milanix.cs.st.adabu.util.jung.IJungDistanceMeasurer;
import de.milanix.cs.st.adabu.util.jung.JungASSPResult;
import de.milanix.cs.st.adabu.util.jung.JungFloydWarshall;
import de.milanix.cs.st.adabu.util.jung.JungPath;
import de.milanix.cs.st.adabu.util.jung.JungUtil;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.io.GraphMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ViolatedPreconditionJungMethodInsertionStrategy extends
		ViolatedPreconditionFixStrategy {

	/**
	 * Name of the dynamically generated Java class
	 */
	private static final String MODIFIER_CLASSNAME = "Injector";

	/**
	 * Messages are logged under the superclass's category, not this class's.
	 */
	private Logger logger = Logger.getLogger(ViolatedPreconditionFixStrategy.class);

	@Override
	protected List<JavaClass> calculateFixes(MethodIdentifier methodToFix,
			Map<MethodInvocation, Map<HeapPath, Value>> passingRunPreconditions,
			Map<MethodInvocation, List<Violation>> allViolations,
			TransitiveObjectModel failingRunModel,
			TransitiveObjectModel passingRunModel, HeapPath failingModelPath,
			ClassFileSource source) {
		List<JavaClass> fixes = new Vector<JavaClass>();
		try {
			for (MethodInvocation violatedMethodCall : allViolations.keySet()) {
				logger.trace("Checking violations of calls to "
						+ violatedMethodCall);
				List<Violation> violations = allViolations
						.get(violatedMethodCall);
				for (Violation violation : violations) {
					Map<HeapPath, Value> preconditions = passingRunPreconditions
							.get(violatedMethodCall);

					List<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> failingRunPaths = getPossibleFixPaths(
							preconditions, failingRunModel, violation);

					logger.trace("Found " + failingRunPaths.size()
							+ " paths in failing run model.");

					List<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> passingRunPaths = getPossibleFixPaths(
							preconditions, passingRunModel, violation);

					logger.trace("Found " + passingRunPaths.size()
							+ " paths in passing run model.");

					List<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> allPaths = new Vector<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>>();

					// Passing-run paths are added before failing-run paths. Collections.sort is
					// stable, so among paths of equal length the passing-run ones stay ahead.
					allPaths.addAll(passingRunPaths);
					allPaths.addAll(failingRunPaths);

					// sort paths depending on their length
					Collections.sort(
									allPaths,
									new Comparator<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>>() {

										@Override
										public int compare(
												JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> firstPath,
												JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> secondPath) {
											// Shorter paths sort first, so the fewest inserted
											// calls are tried first. Node counts are never
											// negative, so the subtraction cannot overflow. For
											// example, a 3-node and a 5-node path compare as 3 - 5
											// = -2.
											return firstPath
													.getNumberOfNodesOnPath()
													- secondPath
															.getNumberOfNodesOnPath();
										}

									});

					for (JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> fixPath : allPaths) {
						try {
							fixes.addAll(createFixes(fixPath,
									methodToFix, failingModelPath, source,
									violatedMethodCall));
						} catch (Exception exception) {
							logger.trace(
									"Unable to create fixes for fix path "
											+ fixPath, exception);
						}
					}
				}
			}
		} catch (StackOverflowError error) {
			logger.error("Stack overflow occured. Returning possibly empty list of fixes. ",error);
		}
		return fixes;
	}

	private static <V, E> String getGraphString(Graph<V, E> theGraph) {
		GraphMLWriter<V, E> writer = new GraphMLWriter<V, E>();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(bos));
		try {
			writer.save(theGraph, out);
			out.flush();

			return bos.toString();
		} catch (IOException e) {
			// Returns null instead of a partial document when GraphML writing fails. The output
			// uses the platform default charset for both encoding and decoding.
			return null;
		}
	}

	private Vector<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> getPossibleFixPaths(
			Map<HeapPath, Value> preconditions, TransitiveObjectModel model, Violation violation) {

		DirectedGraph<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> jungGraph = JungUtil.convertToJungSparseMultiGraph(model.getModel());

		Vector<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> paths = new Vector<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>>();

		// Get the GraphNode from the TOM that conforms to the pre-conditions
		List<GraphNode<TransitiveObjectState, MethodInvocationSet>> matchingNodes = getMatchingNodes(
				preconditions, model);

		IJungASSPAlgorithm<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> alg = new JungFloydWarshall<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>();

		// Set all edges to length 1 so the algorithm determines the
		// shortest paths in terms of number of edges
		JungASSPResult<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> result = alg.getShortestPaths(jungGraph, new IJungDistanceMeasurer<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>(){

			@Override
			public double getEdgeLength(TransitiveObjectState startNode,
					TransitiveObjectState endNode, Graph<TransitiveObjectState,EdgeContainer<TransitiveObjectState, MethodInvocationSet>> graph) {
				// Every edge has weight 1, so "shortest" means the fewest method transitions. A
				// path of n nodes therefore needs n - 1 calls.
				return 1;
			}
			
		});

		// With no node satisfying the preconditions there is no target, so the result is an empty
		// list.
		if (matchingNodes.size() > 0) {
			// First try to find a path between the start and end node of the
			// violated edge
			GraphEdge<TransitiveObjectState, MethodInvocationSet> violatedEdge = violation.getEdge();
			TransitiveObjectState startNodeState = violatedEdge.getStartNode().getData();
			// There are three fallbacks in order. First, paths start from the violated edge's own
			// start state. If that state is not in this graph, they start from nodes with equal
			// field values. If there are none, they start from nodes matching only on the
			// precondition heap paths.
			if (jungGraph.containsVertex(startNodeState)) {

				for (GraphNode<TransitiveObjectState, MethodInvocationSet> matchingNode : matchingNodes) {
					TransitiveObjectState endNodeState = matchingNode.getData();
					List<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> shortestPaths = result.getAllShortestPaths(startNodeState, endNodeState);
					for(JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> shortestPath: shortestPaths)
					{
						// Null or empty paths are skipped, so every path returned holds at least
						// one node.
						if (shortestPath != null && shortestPath.getNumberOfNodesOnPath() > 0) {
							paths.add(shortestPath);
						}
					}
				}
			} else {
				// Start node is not part of this graph. Now try to find
				// paths from start
				// nodes that match the object state of the start node to all
				// end nodes
				Map<HeapPath, Value> startNodeValues = violatedEdge
						.getStartNode().getData().getFieldValues();

				List<GraphNode<TransitiveObjectState, MethodInvocationSet>> matchingStartNodes = getMatchingNodes(
						startNodeValues, model);
				if (matchingStartNodes.size() > 0) {
					for (GraphNode<TransitiveObjectState, MethodInvocationSet> alternateStartNode : matchingStartNodes) {
						for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
							TransitiveObjectState endNodeState = endNode.getData();
							List<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> shortestPaths = result.getAllShortestPaths(alternateStartNode.getData(), endNodeState);
							for(JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> shortestPath: shortestPaths)
							{
								if (shortestPath != null && shortestPath.getNumberOfNodesOnPath() > 0) {
									paths.add(shortestPath);
								}
							}
						}
					}
				} else {
					// No nodes with an object state matching the start
					// node found.
					// Now try to find paths from nodes that match to start node
					// partially.

					HashMap<HeapPath, Value> startNodePreconditionPathValues = new HashMap<HeapPath, Value>();

					// Only heap paths that appear both in the preconditions and in the start
					// node's values are kept. A path missing from the start node is left out and
					// does not constrain the match.
					for (HeapPath path : preconditions.keySet()) {
						if (startNodeValues.containsKey(path)) {
							Value value = startNodeValues.get(path);
							startNodePreconditionPathValues.put(path, value);
						}
					}

					matchingStartNodes = getMatchingNodes(
							startNodePreconditionPathValues, model);

					if (matchingStartNodes.size() > 0) {
						for (GraphNode<TransitiveObjectState, MethodInvocationSet> alternateStartNode : matchingStartNodes) {
							for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
								TransitiveObjectState endNodeState = endNode.getData();
								List<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> shortestPaths = result.getAllShortestPaths(alternateStartNode.getData(), endNodeState);
								for(JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> shortestPath: shortestPaths)
								{
									if (shortestPath != null && shortestPath.getNumberOfNodesOnPath() > 0) {
										paths.add(shortestPath);
									}
								}
							}
						}
					}
				}
			}
		}

		return paths;

	}

	/**
	 * Returns the position of the nearest line number with value <= the
	 * parameter <code>where</code>
	 * 
	 * @param where
	 *            position in the source file of the method to fix
	 * @param sortedLineNumbers
	 *            list of sorted line numbers
	 * @return position of the nearest line number with value <= the parameter
	 *         <code>where</code>
	 */
	private int getNearestLineNumber(int where, List<Integer> sortedLineNumbers) {
		// This returns the largest entry that is not above where, not its index. For example,
		// where = 17 with [10, 15, 20] gives 15. It returns 0 when the list is empty or every
		// entry exceeds where. The list must be sorted ascending, because the loop stops at the
		// first larger entry.
		int lastPosition = 0;
		for (int i = 0; i < sortedLineNumbers.size(); i++) {
			int position = sortedLineNumbers.get(i);
			if (position > where) {
				return lastPosition;
			}
			lastPosition = position;
		}
		return lastPosition;
	}

	/**
	 * Creates a {@link JavaClass} for the given fix path. The path indicates
	 * which methods need to be invoked to bring the method to fix into a
	 * state in which its pre-conditions are satisfied.
	 * 
	 * @param fixPath
	 *            path in execution model
	 * @param methodToFix
	 *            method to fix
	 * @param failingModelPath
	 *            name of variable in dynamic fix
	 * @param source
	 *            class file source of classes in execution model
	 * @param violatedMethodCall
	 *            method invocation that violated heap path values
	 * @return list of {@link JavaClass} that contains the fix for the <code>fixPath</code>
	 * @throws NoSuchElementException
	 * @throws IOException
	 */
	private List<JavaClass> createFixes(
			JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> fixPath,
			MethodIdentifier methodToFix, HeapPath failingModelPath,
			ClassFileSource source, MethodInvocation violatedMethodCall)
			throws NoSuchElementException, IOException {
		// get sorted list of line numbers from the method to fix
		List<Integer> lineNumberPositions = getLineNumberPositions(methodToFix,
				source);
		// getNearestLineNumber depends on this ascending order.
		Collections.sort(lineNumberPositions);

		List<JavaClass> fixes = new Vector<JavaClass>();
		CallStack callStack = violatedMethodCall.getCallStack();
		InvokedMethod topMostInvocation = callStack.getTopmostInvocationOfMethod(methodToFix);

		// If the method to fix is not on the call stack, or it calls nothing recorded there, no
		// fix is produced and the list is empty.
		if (topMostInvocation != null) {
			InvokedMethod calledMethod = callStack
					.getMethodInvokedByTopmostInvocationOf(topMostInvocation);

			if (calledMethod != null) {
				// get position of method that is called from the method to fix
				int methodCallPosition = getMethodCallPosition(methodToFix,
						calledMethod, source);
				// A value of -1 means the call site was not located. In that case no fix is made.
				if (methodCallPosition != -1) {
					// get nearest line number for program counter offset
					int nearestLineNumber = getNearestLineNumber(
							methodCallPosition, lineNumberPositions);
					// create a basic modifier generator for one fix
					BasicModifierGenerator generator = new BasicModifierGenerator(
							MODIFIER_CLASSNAME, methodToFix);
					// Each edge adds one call block, in path order, all at the same line. Their
					// order must follow the path, because each call moves the object to the next
					// state.
					for (EdgeContainer<TransitiveObjectState, MethodInvocationSet> edge : fixPath) {
						MethodInvocationSet invocations = edge.getData();
						MethodInvocation invocation = getMethodToCall(invocations);

						if (invocation != null) {
							generator.addMethodCallBlock(failingModelPath,
									invocation, nearestLineNumber);
						} else {
							// One edge without a usable invocation rejects the whole path.
							// Skipping that edge would leave the object short of the target state.
							throw new UnsupportedOperationException(
									"Unable to invoke method on path "
											+ fixPath);
						}

					}
					// An empty path adds no blocks, so no class is generated for it. Otherwise a
					// path yields at most one class.
					if (generator.hasBlocks()) {
						JavaClass javaClass = generator.generateClass();

						fixes.add(javaClass);
					}
					return fixes;
				}
			}
		}
		return fixes;
	}

	/**
	 * Returns a method that may be called on the object represented by the
	 * graph node that is the successor of a graph node representing the heap
	 * state of the start object.
	 * 
	 * @param allInvocations
	 *            set of invocations that transit the objects from the old to
	 *            the new state
	 * @return a method that changes the state from the start node's state to the
	 *         state represented by the graph node
	 */
	private MethodInvocation getMethodToCall(
			MethodInvocationSet allInvocations) {
		for (MethodInvocation methodInvocation : allInvocations) {
			// methods with parameters are currently not supported
			if (methodInvocation.getIdentifier().getSignature().indexOf("()") != -1) {
				return methodInvocation;
			}
		}
		return null;
	}
}
