package de.milanix.cs.st.adabu.pachika.strategy;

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
import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.datastructures.IEdgeLengthMeasurer;
import de.milanix.cs.st.adabu.util.datastructures.Path;
import de.milanix.cs.st.adabu.util.datastructures.assp.ASSPPResult;
import de.milanix.cs.st.adabu.util.datastructures.assp.FloydWarshall;
import de.milanix.cs.st.adabu.util.datastructures.assp.IASSPAlgorithm;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A {@link ViolatedPreconditionFixStrategy} that inserts method invocations.
 */
public class ViolatedPreconditionMethodInsertionStrategy extends
        ViolatedPreconditionFixStrategy {

    /**
     * Name given to every generated modifier class, so all fixes from this strategy share one
     * class name.
     */
    private static final String MODIFIER_CLASSNAME = "Injector";

    private Logger logger = Logger.getLogger(ViolatedPreconditionFixStrategy.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<JavaClass> calculateFixes(MethodIdentifier methodToFix,
                                             Map<MethodInvocation,
                                                     Map<HeapPath, Value>> passingRunPreconditions,
                                             Map<MethodInvocation, List<Violation>> allViolations,
                                             TransitiveObjectModel failingRunModel,
                                             TransitiveObjectModel passingRunModel,
                                             HeapPath failingModelPath,
                                             ClassFileSource source) {
        // Fixes are collected here across all violated calls and returned even if the search is
        // cut short by a stack overflow.
        List<JavaClass> fixes = new Vector<JavaClass>();
        // Only StackOverflowError is caught at this level; whatever was added to fixes before it
        // happened is still returned.
        try {
            // calculate shortest paths in both models
            ASSPPResult<TransitiveObjectState, MethodInvocationSet> passingRunModelPaths = this.findAllShortestPaths(passingRunModel.getModel());
            ASSPPResult<TransitiveObjectState, MethodInvocationSet> failingRunModelPaths = this.findAllShortestPaths(failingRunModel.getModel());

            // check all violations
            for (MethodInvocation violatedMethodCall : allViolations.keySet()) {
                this.logger.trace("Checking violations of calls to " + violatedMethodCall);
                List<Violation> violations = allViolations.get(violatedMethodCall);
                Map<HeapPath, Value> preconditions = passingRunPreconditions.get(violatedMethodCall);

                // get matching path in failing run model
                Vector<Path<TransitiveObjectState, MethodInvocationSet>> failingRunPaths = this.getPossibleFixPaths(preconditions, failingRunModel, violations, failingRunModelPaths);
                this.logger.trace("Found " + failingRunPaths.size() + " paths in failing run model.");

                // get matching paths in passing run model
                Vector<Path<TransitiveObjectState, MethodInvocationSet>> passingRunPaths = this.getPossibleFixPaths(preconditions, passingRunModel, violations, passingRunModelPaths);
                this.logger.trace("Found " + passingRunPaths.size() + " paths in passing run model.");

                // create fix for every path found
                Vector<Path<TransitiveObjectState, MethodInvocationSet>> allPaths = new Vector<Path<TransitiveObjectState, MethodInvocationSet>>(failingRunPaths);
                allPaths.addAll(passingRunPaths);

                // sort paths by length
                Collections.sort(allPaths,
                        new Comparator<Path<TransitiveObjectState, MethodInvocationSet>>() {

                            @Override
                            public int compare(Path<TransitiveObjectState, MethodInvocationSet> firstPath,
                                               Path<TransitiveObjectState, MethodInvocationSet> secondPath) {
                                // Shortest paths sort first. For example, lengths 3 and 1 give 2,
                                // so the one-edge path comes before the three-edge one.
                                return firstPath.length() - secondPath.length();
                            }
                        });
                // Fixes end up ordered by path length within one violated call, not across all
                // calls.
                for (Path<TransitiveObjectState, MethodInvocationSet> fixPath : allPaths) {
                    // A path that cannot be turned into fixes is only logged and skipped, so the
                    // other paths still produce fixes.
                    try {
                        fixes.addAll(this.createFixes(fixPath, methodToFix, failingModelPath, source));
                    }
                    catch (Exception exception) {
                        this.logger.trace("Unable to create fixes for fix path " + fixPath, exception);
                    }
                }
            }
        }
        catch (StackOverflowError error) {
            // The result may be partial or empty here; callers get no other sign that the search
            // was aborted.
            this.logger.error("Stack overflow occured. Returning possibly empty list of fixes. ", error);
        }
        return fixes;
    }

    /**
     * Computes all shortest paths in the graph, every edge having length one.
     */
    private ASSPPResult<TransitiveObjectState, MethodInvocationSet> findAllShortestPaths(Graph<TransitiveObjectState, MethodInvocationSet> graph) {
        // Floyd-Warshall yields shortest paths between all pairs of nodes, so any start and end
        // node can be looked up later.
        IASSPAlgorithm<TransitiveObjectState, MethodInvocationSet> algo = new FloydWarshall<TransitiveObjectState, MethodInvocationSet>();
        return algo.getShortestPaths(graph,
                new IEdgeLengthMeasurer<TransitiveObjectState, MethodInvocationSet>() {

                    @Override
                    public double getEdgeLength(GraphEdge<TransitiveObjectState, MethodInvocationSet> edge) {
                        // Every transition counts as 1, so the shortest path is the one with the
                        // fewest method calls to insert.
                        return 1;
                    }
                });
    }

    /**
     * Tries to find paths that can set the values of the preconditions.
     *
     * @param preconditions the precondition values
     * @param model the model
     * @param violations the violations
     * @param modelPaths the paths in the model
     * @return list of possible paths that can be used to fix
     */
    private Vector<Path<TransitiveObjectState, MethodInvocationSet>> getPossibleFixPaths(Map<HeapPath, Value> preconditions,
                                                                                         TransitiveObjectModel model,
                                                                                         List<Violation> violations,
                                                                                         ASSPPResult<TransitiveObjectState, MethodInvocationSet> modelPaths) {
        List<GraphNode<TransitiveObjectState, MethodInvocationSet>> matchingNodes = this.getMatchingNodes(preconditions, model);
        // If no state in the model satisfies the preconditions, there is no target to reach and
        // the result is empty.
        if (matchingNodes.size() > 0) {
            // we have matching nodes
            for (Violation violation : violations) {
                GraphEdge<TransitiveObjectState, MethodInvocationSet> violatedEdge = violation.getEdge();

                // TODO: What about the other direction? Pruefe, ob rechtzeitig invalidiert wurde

                // case 1: is there a path to any matching node from start node of violated edge?
                GraphNode<TransitiveObjectState, MethodInvocationSet> startNode = model.getModel().getNodeForData(violatedEdge.getStartNode().getData());
                if (startNode != null) {
                    // The first reachable matching node wins, so all returned paths end at that
                    // one node. If none is reachable, cases a, b and 4 are not tried and the next
                    // violation is checked.
                    for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
                        Vector<Path<TransitiveObjectState, MethodInvocationSet>> paths = modelPaths.getAllShortestPaths(startNode, endNode);
                        if (paths.size() > 0) {
                            return paths;
                        }
                    }
                }
                else {
                    // start node is not part of the model. Try to find matchedStartNode
                    // a) via values
                    Map<HeapPath, Value> startNodeValues = violatedEdge.getStartNode().getData().getFieldValues();
                    List<GraphNode<TransitiveObjectState, MethodInvocationSet>> matchingStartNodes = this.getMatchingNodes(startNodeValues, model);
                    if (matchingStartNodes.size() > 0) {
                        // case 2: is there a path from matching starting node to matching ending node
                        for (GraphNode<TransitiveObjectState, MethodInvocationSet> alternateStartNode : matchingStartNodes) {
                            for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
                                Vector<Path<TransitiveObjectState, MethodInvocationSet>> paths = modelPaths.getAllShortestPaths(alternateStartNode, endNode);
                                if (paths.size() > 0) {
                                    return paths;
                                }
                            }
                        }
                        // no path found, go on with the next violation
                        continue;
                    }

                    // b) via preconditions of the method
                    HashMap<HeapPath, Value> startNodePreconditionPathValues = new HashMap<HeapPath, Value>();
                    for (HeapPath path : preconditions.keySet()) {
                        if (startNodeValues.containsKey(path)) {
                            Value value = startNodeValues.get(path);
                            startNodePreconditionPathValues.put(path, value);
                        }
                    }
                    matchingStartNodes = this.getMatchingNodes(startNodePreconditionPathValues, model);
                    if (matchingStartNodes.size() > 0) {
                        // case 3: is there a path from matching starting node that is on the path and matching ending node
                        for (GraphNode<TransitiveObjectState, MethodInvocationSet> alternateStartNode : matchingStartNodes) {
                            for (GraphNode<TransitiveObjectState, MethodInvocationSet> endNode : matchingNodes) {
                                Vector<Path<TransitiveObjectState, MethodInvocationSet>> paths = modelPaths.getAllShortestPaths(alternateStartNode, endNode);
                                if (paths.size() > 0) {
                                    return paths;
                                }
                            }
                        }
                        // no path found, go on with the next violation
                        continue;
                    }

                    // case 4: is there a transition in the model that sets precondition?
                    Map<HeapPath, List<GraphEdge<TransitiveObjectState, MethodInvocationSet>>> transitions = this.getTransitionsThatEnsurePrecondition(preconditions,
                            model);
                    if (!transitions.isEmpty()) {
                        // found transitions! Now try to find a path that passes that transition
                        // TODO at the moment, just find all transitions and create Path objects with just these transitions
                        Set<GraphEdge<TransitiveObjectState, MethodInvocationSet>> pathEdges = new HashSet<GraphEdge<TransitiveObjectState, MethodInvocationSet>>();
                        for (HeapPath preconditionPath : transitions.keySet()) {
                            List<GraphEdge<TransitiveObjectState, MethodInvocationSet>> preconditionEdges = transitions.get(preconditionPath);
                            for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : preconditionEdges) {
                                pathEdges.add(graphEdge);
                            }
                        }
                        Vector<Path<TransitiveObjectState, MethodInvocationSet>> paths = new Vector<Path<TransitiveObjectState, MethodInvocationSet>>();
                        for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : pathEdges) {
                            // Each such edge becomes a one-edge path. It is not checked whether
                            // the edge's start state is reachable.
                            Path<TransitiveObjectState, MethodInvocationSet> path = new Path<TransitiveObjectState, MethodInvocationSet>(graphEdge);
                            paths.add(path);
                        }
                        return paths;
                    }
                }

            }
        }

        // The result is empty when no node matched the preconditions or when no violation produced
        // a path.
        return new Vector<Path<TransitiveObjectState, MethodInvocationSet>>();
    }

    /**
     * Creates all fixes for the path and the method to fix.
     *
     * @param fixPath the path
     * @param methodToFix the method to fix
     * @param failingModelPath the path in the failing model corresponding to the method
     * @param source the class file source
     * @return list of java classes that implement the fixes
     * @throws NoSuchElementException failed to create fixes
     * @throws IOException failed to create fixes
     */
    private List<JavaClass> createFixes(Path<TransitiveObjectState, MethodInvocationSet> fixPath,
                                        MethodIdentifier methodToFix,
                                        HeapPath failingModelPath,
                                        ClassFileSource source) throws NoSuchElementException,
                                                                IOException {
        List<JavaClass> fixes = new Vector<JavaClass>();

        // fix is to call a method on the object that brings the object closer to fixing the precondition!
        // ASSUMPTION: methods do not require parameters
        //
        // only fix debugline position (or method precondition?) if only one method or violated precondition is involved...
        List<Integer> lineNumberPositions = this.getLineNumberPositions(methodToFix, source);
        // Sorting ascending makes fixes for earlier positions come first.
        Collections.sort(lineNumberPositions);
        for (Integer lineNumberPosition : lineNumberPositions) {
            // A fresh generator per position keeps each generated class limited to one insertion
            // point.
            BasicModifierGenerator generator = new BasicModifierGenerator(MODIFIER_CLASSNAME, methodToFix);
            for (Iterator<GraphEdge<TransitiveObjectState, MethodInvocationSet>> iterator = fixPath.iterator(); iterator.hasNext();) {
                GraphEdge<TransitiveObjectState, MethodInvocationSet> edge = iterator.next();
                MethodInvocationSet invocations = edge.getData();
                // Only invocations without parameters can be emitted, because the inserted call
                // passes no arguments.
                MethodInvocation invocation = this.getMethodToCall(invocations);
                if (invocation != null) {
                    // Calls are added in edge order, so the object passes through the path's
                    // states in sequence.
                    generator.addMethodCallBlock(failingModelPath, invocation, lineNumberPosition);
                }
                else {
                    // One edge without a usable invocation discards the whole path. The caller
                    // catches this and logs it.
                    throw new UnsupportedOperationException("Unable to invoke method on path " + fixPath);
                }
            }
            // An empty path adds no blocks, so no class is produced for that position.
            if (generator.hasBlocks()) {
                JavaClass javaClass = generator.generateClass();
                if (javaClass.getContent().indexOf("71") != -1 && javaClass.getContent().indexOf("\"addDefaultAbstractMethods\"") != -1 && javaClass.getContent().indexOf("binding") != -1) {
                    System.out.println("Meep");
                }
                fixes.add(javaClass);
            }
        }
        return fixes;
    }

    /**
     * Gets the first no-argument method to call as a method invocation.
     *
     * @param allInvocations the invocations
     * @return the first invocation without parameters, or null if there is none
     */
    private MethodInvocation getMethodToCall(MethodInvocationSet allInvocations) {
        for (Iterator<MethodInvocation> iterator = allInvocations.iterator(); iterator.hasNext();) {
            MethodInvocation methodInvocation = iterator.next();
            // The first match in the set's iteration order is returned. The test is a plain text
            // search for "()" in the signature.
            if (methodInvocation.getIdentifier().getSignature().indexOf("()") != -1) {
                return methodInvocation;
            }
        }
        return null;
    }
}
