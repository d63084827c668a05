package de.milanix.cs.st.adabu.pachika.strategy;

import de.milanix.cs.st.adabu.core.InvokedMethod;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.pachika.JavaClass;
import de.milanix.cs.st.adabu.pachika.Violation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.asm.ASMTreeUtilities;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Base of the strategies that compute candidate fixes (generated modifier sources) for a method
 * whose failing run violated preconditions that the passing run met.
 */
public abstract class ViolatedPreconditionFixStrategy {

    /**
     * Computes the candidate fixes for methodToFix.
     *
     * @param passingRunPreconditions per invocation, the values (path to value) its passing run met
     * @param allViolations per invocation, the violations seen in the failing run
     * @param failingModelPath path from methodToFix's frame to the object the models describe
     * @param source the classes of the subject
     * @return the generated modifier classes, one per candidate fix
     */
    protected abstract List<JavaClass> calculateFixes(MethodIdentifier methodToFix,
            Map<MethodInvocation, Map<HeapPath, Value>> passingRunPreconditions,
            Map<MethodInvocation, List<Violation>> allViolations, TransitiveObjectModel failingRunModel,
            TransitiveObjectModel passingRunModel, HeapPath failingModelPath, ClassFileSource source);

    /**
     * Returns the nodes of the model whose state holds every given (path, value) entry.
     */
    protected List<GraphNode<TransitiveObjectState, MethodInvocationSet>> getMatchingNodes(Map<HeapPath, Value> values,
            TransitiveObjectModel model) {
        List<GraphNode<TransitiveObjectState, MethodInvocationSet>> result = new Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>>();
        for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : model.getModel().getNodes()) {
            if (hasValues(node.getData(), values)) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Returns, per precondition path, the edges whose end state has the required value at that path
     * while their start state has not. Paths without such an edge are left out.
     */
    protected Map<HeapPath, List<GraphEdge<TransitiveObjectState, MethodInvocationSet>>> getTransitionsThatEnsurePrecondition(
            Map<HeapPath, Value> preconditions, TransitiveObjectModel model) {
        Map<HeapPath, List<GraphEdge<TransitiveObjectState, MethodInvocationSet>>> result = new HashMap<HeapPath, List<GraphEdge<TransitiveObjectState, MethodInvocationSet>>>();
        for (HeapPath path : preconditions.keySet()) {
            Map<HeapPath, Value> precondition = Collections.singletonMap(path, preconditions.get(path));
            List<GraphEdge<TransitiveObjectState, MethodInvocationSet>> edges = new Vector<GraphEdge<TransitiveObjectState, MethodInvocationSet>>();
            for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : model.getModel().getEdges()) {
                if (hasValues(edge.getEndNode().getData(), precondition)
                        && !hasValues(edge.getStartNode().getData(), precondition)) {
                    edges.add(edge);
                }
            }
            if (!edges.isEmpty()) {
                result.put(path, edges);
            }
        }
        return result;
    }

    private static boolean hasValues(TransitiveObjectState state, Map<HeapPath, Value> values) {
        Map<HeapPath, Value> fieldValues = state.getFieldValues();
        for (Map.Entry<HeapPath, Value> entry : values.entrySet()) {
            if (!entry.getValue().equals(fieldValues.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the indexes in the method's instruction list of its line-number nodes, ascending, in a
     * list the caller may change.
     */
    protected List<Integer> getLineNumberPositions(MethodIdentifier method, ClassFileSource source)
            throws NoSuchElementException, IOException {
        List<Integer> result = new Vector<Integer>(ASMTreeUtilities.getLineNumberPositions(getMethodNode(method,
                source)));
        Collections.sort(result);
        return result;
    }

    /**
     * Returns the index in methodToFix's instruction list of the first call to calledMethod, or -1 if
     * there is none.
     */
    protected int getMethodCallPosition(MethodIdentifier methodToFix, InvokedMethod calledMethod,
            ClassFileSource source) throws NoSuchElementException, IOException {
        MethodIdentifier called = calledMethod.getIdentifier();
        InsnList instructions = getMethodNode(methodToFix, source).instructions;
        for (int i = 0; i < instructions.size(); i++) {
            AbstractInsnNode instruction = instructions.get(i);
            if (instruction instanceof MethodInsnNode && ((MethodInsnNode) instruction).name.equals(called.getMethodName())
                    && ((MethodInsnNode) instruction).desc.equals(called.getSignature())) {
                return i;
            }
        }
        return -1;
    }

    private static MethodNode getMethodNode(MethodIdentifier method, ClassFileSource source)
            throws NoSuchElementException, IOException {
        byte[] bytes = source.getClassForName(method.getClassName()).getClassBytes();
        MethodNode methodNode = ASMTreeUtilities.getMethod(ASMTreeUtilities.getClassNode(bytes),
                method.getMethodName(), method.getSignature());
        if (methodNode == null) {
            throw new NoSuchElementException("No method " + method);
        }
        return methodNode;
    }
}
