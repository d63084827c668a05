/*
 * Builds behaviour models for one accepted type and then tries to complete them. It runs a test
 * suite under a tracing agent, mines per-object state models from the trace and abstracts them. It
 * then generates modifier classes that either insert a parameterless call or suppress existing
 * calls, so that methods get exercised from states where no trace showed them being called.
 * process drives the whole path: traceTests, mineModels, abstractModels, then completeModels,
 * which builds modifier sources via insertMethodCall and supressMethodCalls. processJavaClasses
 * compiles each source in tmpDirectory, reruns the tests with it and adds any newly mined models
 * to the returned class-name map.
 */
package de.milanix.cs.st.tautoko.completion;

import de.milanix.cs.st.adabu.core.CallStack;
import de.milanix.cs.st.adabu.core.InvokedMethod;
import de.milanix.cs.st.tautoko.miner.TypeSetDeepTransitiveModelMiner;
import de.milanix.cs.st.adabu.trans.abstraction.MissingFieldsAdder;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.Pair;
import de.milanix.cs.st.adabu.util.asm.ASMTreeUtilities;
import de.milanix.cs.st.adabu.util.asm.ASMUtilities;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.adabu.util.jung.EdgeContainer;
import de.milanix.cs.st.adabu.util.jung.IJungASSPAlgorithm;
import de.milanix.cs.st.adabu.util.jung.IJungDistanceMeasurer;
import de.milanix.cs.st.adabu.util.jung.JungASSPResult;
import de.milanix.cs.st.adabu.util.jung.JungFloydWarshall;
import de.milanix.cs.st.adabu.util.jung.JungPath;
import de.milanix.cs.st.adabu.util.jung.JungUtil;
import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;
import de.milanix.cs.st.ibugs.util.Util;
import de.milanix.cs.st.tautoko.abstraction.TypeStateStateAbstracter;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.Graph;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.exec.ExecuteException;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * Instances hold the command lines, paths and mining settings; the static helpers use only their
 * arguments and the shared logger, so they work without an instance.
 */
public class ModelCompleter {

    /**
     * Value in milliseconds: 4 × 60 × 1000 = 240000.
     */
    public static final int TEST_TIMEOUT = 240000; // 4 minutes
    /**
     * Class name handed to every BasicModifierGenerator that insertMethodCall and
     * supressMethodCalls create.
     */
    public static final String INSERT_MODIFIERCLASS = "Inserter";
    /**
     * Holds only the single type given to the constructor; mineModels passes this set to the
     * miner.
     */
    private HashSet<String> acceptedTypes;
    private String appClassPath;
    private String compileClassPath;
    private String testCommand;
    private String libDir;
    private String compiler;
    private File workingDirectory;
    private File tmpDirectory;
    /**
     * Passed unchanged to the miner in mineModels.
     */
    private int heapPathLength;
    /**
     * Time limit handed to Util.runCommand by process (through traceTests) and by
     * traceModifiedTests.
     */
    private int timeout;
    private static final Logger logger = Logger
            .getLogger(ModelCompleter.class);
    /**
     * Source of the per-run kill identifiers created in traceModifiedTests.
     */
    private Random random = new Random();
    /**
     * Forwarded to TypeStateStateAbstracter in every abstractModels call made by this instance.
     */
    private boolean useClassNamesForComplexFields = false;

    /**
     * Set by process from the abstracted initial models before completion starts; it stays null if
     * process has not run or the initial test run did not exit with 0.
     */
    private Map<String, Set<TransitiveObjectModel>> typeToInitialModelMap;

    /**
     * Stores the settings as given, and acceptedType becomes the only element of acceptedTypes; no
     * directory is created or checked here.
     */
    public ModelCompleter(final File workingDirectory,
                          final File tmpDirectory, final String testCommand,
                          final String appClassPath,
                          final String compileClassPath, final String acceptedType,
                          final String libDir, final String compiler, final int heapPathLength,
                          final int timeout, final boolean useClassNamesForComplexFields) {
        this.workingDirectory = workingDirectory;
        this.tmpDirectory = tmpDirectory;
        this.testCommand = testCommand;
        this.appClassPath = appClassPath;
        this.compileClassPath = compileClassPath;
        this.libDir = libDir;
        this.compiler = compiler;
        this.acceptedTypes = new HashSet<String>();
        this.acceptedTypes.add(acceptedType);
        this.heapPathLength = heapPathLength;
        this.timeout = timeout;
        this.useClassNamesForComplexFields = useClassNamesForComplexFields;
    }

    /**
     * Runs the pipeline once. The initial trace goes to trace.ser under tmpDirectory, and only
     * exit code 0 from the test command lets mining go on; any other result is logged with the
     * process output and yields null. On success the returned map holds the initial models plus
     * every model found while running modifiers, grouped by class name.
     */
    public Map<String, Set<TransitiveObjectModel>> process()
            throws ExecuteException, IOException {
        // Application class bytes are looked up on appClassPath; this one source serves
        // abstraction, method enumeration and bytecode inspection alike.
        ClassFileSource source = new ClassPathClassFileSource(appClassPath);

        File traceFile = new File(tmpDirectory + "/trace.ser");
        Util.ExecutionResult executionResult = traceTests(testCommand,
                traceFile, workingDirectory, timeout);
        // Anything but exit code 0 gives no models at all, even if a trace file was partly
        // written.
        if (isTestOk(executionResult)) {
            // mining the traces
            List<TransitiveObjectModel> initialModels = mineModels(traceFile);
            logger.info("Mined " + initialModels.size() + " initial models.");
            logger.debug("Models:" + initialModels);

            // abstraction
            abstractModels(initialModels, source, this.useClassNamesForComplexFields);

            // The initial map is built after abstraction, so it holds the same abstracted models
            // that completeModels receives.
            this.typeToInitialModelMap = ModelCompleter
                    .getTypeToModelMap(initialModels);

            // completeModels wipes tmpDirectory before each modifier run, so the trace.ser written
            // above does not survive once at least one modifier is checked.
            return completeModels(
                    initialModels, source);
        }

        logger.error(
                "Unable to successfully run test suite to generate initial models. Process output follows.");
        logger.error(executionResult.getOut());
        return null;
    }

    /**
     * Returns type and its loadable superclasses in slash-separated internal form. For a class C
     * extending B, where B's superclass cannot be loaded, the result is {C, B}. If type itself
     * cannot be loaded, the result is empty.
     */
    public static Set<String> getSuperTypes(String type, ClassFileSource source)
            throws IOException {
        Set<String> result = new HashSet<String>();

        // The starting type is added before any lookup and is removed again only if its own class
        // file cannot be found.
        result.add(type);

        // Only superclasses are followed; interfaces are never added. The loop ends after
        // java/lang/Object, for which no superclass name comes back. A class that cannot be loaded
        // (e.g. a JDK superclass, which is not on the application class path) ends the walk, and
        // the result keeps every name collected so far but the one that failed.
        do {
            try {
                ClassFile classFile = source.getClassForName(type);
                type = ASMUtilities.getSuperClassName(classFile
                        .getClassBytes());
                // A null superclass name ends the do-while after this pass.
                if (type != null) {
                    result.add(type);
                }
            } catch (NoSuchElementException ex) {
                logger.warn("Unable to resolve class " + type);
                // if we cannot find a class, this is no problem
                result.remove(type);
                return result;
            }
            // iterate until we reached java.lang.Object
        } while (type != null);

        return result;
    }

    /**
     * Collects methods from the class and its loadable superclasses, then keeps only public,
     * non-static, non-constructor ones. Interfaces are not walked, so only methods found in these
     * classes are listed; java/lang/Object is dropped even when it could be loaded.
     */
    public static Set<MethodIdentifier> getAllPublicNonStaticMethods(
            String className, ClassFileSource source)
            throws NoSuchElementException, IOException {

        Set<String> superTypes = ModelCompleter.getSuperTypes(className, source);
        // do not jump into object method insertions -> those are not usually
        // suppressable and will not yield meaningful results.
        superTypes.remove("java/lang/Object");

        // Gathered in a set, so a method identifier reported by several classes in the chain is
        // kept once as far as MethodIdentifier equality allows.
        Set<MethodIdentifier> methods = new HashSet<MethodIdentifier>();
        for (String type : superTypes) {
            // getSuperTypes returns only classes that could be loaded.
            methods.addAll(ASMUtilities.getAllMethods(source
                    .getClassForName(type).getClassBytes()));
        }

        Set<MethodIdentifier> result = new HashSet<MethodIdentifier>();
        for (MethodIdentifier methodIdentifier : methods) {
            // clone is excluded only when it takes no arguments (descriptor starting with "()"),
            // and toString only with exactly its standard descriptor; overloads with other
            // descriptors stay in the result.
            if (methodIdentifier.isPublic()
                    && !methodIdentifier.isStatic()
                    && !methodIdentifier.isConstructor()
                    && !(methodIdentifier.getMethodName().equals("clone") && methodIdentifier
                    .getSignature().startsWith("()"))
                    && !(methodIdentifier.getMethodName().equals("toString") && methodIdentifier
                    .getSignature().equals("()Ljava/lang/String;"))) {
                result.add(methodIdentifier);
            }
        }

        return result;
    }

    /**
     * For every model and every callable method of its class, finds non-starting states where the
     * method was never seen to be called and generates modifier sources aimed at those states;
     * processJavaClasses then checks them. The method-to-covered-states map is built once over all
     * models and grows as insertions succeed, so a state covered under one model is not retried
     * for a later model with the same method.
     */
    public Map<String, Set<TransitiveObjectModel>> completeModels(
            List<TransitiveObjectModel> models,
            final ClassFileSource source)
            throws NoSuchElementException, IOException {
        // generate modifications
        Set<JavaClass> javaClasses = new HashSet<JavaClass>();

        // Keyed by method identifier and pooled over all models; its sets are mutated below as
        // insertion points are found.
        Map<MethodIdentifier, Set<TransitiveObjectState>> methodToInvokedStatesMap = ModelCompleter
                .getMethodToInvokedStatesMap(models);

        for (TransitiveObjectModel model : models) {
            logger.info("Investigating model " + model);
            /*
                   * - for each state, find all methods that can be called from
                   * other states (returning those other states). These are the
                   * states that we have to investigate
                   */

            // start with a list of all methods that can be called on all objects of the model (classname)
            Set<MethodIdentifier> allCallableMethods = ModelCompleter
                    .getAllPublicNonStaticMethods(model.getClassName(), source);
            // enumerate all states of the model (contents of the graph) but the starting state
            Set<TransitiveObjectState> nonStartingStates = ModelCompleter
                    .getAllNonStartingStates(model);
            // for each method, we check states that have not been exercised yet
            /* this means:
                * we remove all states from which the method can be called (they do not need to be checked
                * we remove all the states that have been exercised (either previously or by generated modifications
                * */
            for (MethodIdentifier currentMethod : allCallableMethods) {

                if (currentMethod.isConstructor()) {
                    // constructors are not covered by our analysis
                    continue;
                }

                // clone the state set because we are going to remove elements from it
                Set<TransitiveObjectState> statesToInvestigate = new HashSet<TransitiveObjectState>(
                        nonStartingStates);
                // get a set of all states from which our method can be invoked
                Set<TransitiveObjectState> originatingStates = ModelCompleter
                        .getAllOriginatingStates(model, currentMethod);
                // get a set of all states that have don't have to be inserted here because they have already been exercised
                Set<TransitiveObjectState> exercisedStates = methodToInvokedStatesMap
                        .get(currentMethod);
                // A method that no trace ever invoked gets an empty set, which is stored at once
                // so the insertion branch and later models share it.
                if (exercisedStates == null) {
                    exercisedStates = new HashSet<TransitiveObjectState>();
                    methodToInvokedStatesMap.put(currentMethod, exercisedStates);
                }

                // remove all states we don't have to check
                statesToInvestigate.removeAll(originatingStates);
                // Example: with non-starting states {A, B, C}, an edge calling the method leaving
                // A, and B already in the exercised set, only C is left to investigate.
                statesToInvestigate.removeAll(exercisedStates);

                if (statesToInvestigate.isEmpty()) {
                    logger.debug("All states exercised for method "
                            + currentMethod);
                } else {
                    // for each state, generate modifiers and insert them into the modifier pool
                    logger.debug("Found "
                            + statesToInvestigate.size()
                            + " states to investigate for method "
                            + currentMethod);

                    // An IOException for one state is logged and only that state is skipped.
                    // NoSuchElementException is unchecked and not caught here, so it ends
                    // completeModels.
                    for (TransitiveObjectState stateToInvestigate : statesToInvestigate) {
                        try {
                            // if the method to insert has no parameters, insert method calls
                            if (!currentMethod.hasParameters()) {
                                // Only parameterless methods are inserted as new calls; every
                                // method with parameters takes the suppression branch instead.
                                List<Pair<BasicModifierGenerator, MethodInvocation>> insertMethodCallPairs = insertMethodCall(
                                        model, currentMethod,
                                        stateToInvestigate, source);
                                // The state is marked as exercised as soon as one insertion point
                                // is generated, before any modifier is compiled or run; the
                                // outcome of the run is not fed back into this map.
                                if (insertMethodCallPairs
                                        .size() > 0) {
                                    exercisedStates.add(stateToInvestigate);
                                    // Every insertion point becomes its own modifier class, so a
                                    // state entered by three traced invocations yields three
                                    // classes.
                                    for (Pair<BasicModifierGenerator, MethodInvocation> pair : insertMethodCallPairs) {
                                        javaClasses
                                                .add(pair.getU()
                                                        .generateClass());
                                    }
                                }
                            } else {
                      /*
                       * strategy to find out which method call to suppress
                       * for each state, do a Floyd-Warshall and suppress the ones closest to the originating states */


                                List<BasicModifierGenerator> supressMethodCallGenerators = ModelCompleter
                                        .supressMethodCalls(
                                                model,
                                                currentMethod,
                                                stateToInvestigate,
                                                source, originatingStates);
                                // Suppression never marks a state as exercised, so the same state
                                // can be investigated again when a later model contains it.
                                for (BasicModifierGenerator basicModifierGenerator : supressMethodCallGenerators) {
                                    javaClasses.add(basicModifierGenerator
                                            .generateClass());
                                }
                            }
                        } catch (IOException exception) {
                            logger.warn(
                                    "Exception occured processing state to investigate. This state will be ignored.",
                                    exception);
                        }
                    }
                }
            }
        }

        // Sorted by source length, shortest first, so smaller modifications are compiled and run
        // before larger ones; sources of equal length keep the set's iteration order because the
        // sort is stable.
        List<JavaClass> sortedJavaClasses = new Vector<JavaClass>(javaClasses);
        Collections.sort(sortedJavaClasses, new Comparator<JavaClass>() {

            @Override
            public int compare(JavaClass o1, JavaClass o2) {
                return o1.getContent().length() - o2.getContent().length();
            }
        });

        return processJavaClasses(sortedJavaClasses, models, source);
    }

    /**
     * Builds one modifier per shortest path from stateToInvestigate to each originating state. All
     * edges count 1, so Floyd-Warshall yields paths with the fewest transitions. On each edge of a
     * path, the invocation picked by getBestMethodToSuppress is marked for suppression at its call
     * site in the calling method. Example: a path X→Y→A gives two invocations and at most two
     * blocks in one generator.
     */
    public static List<BasicModifierGenerator> supressMethodCalls(
            TransitiveObjectModel model,
            MethodIdentifier currentMethod,
            TransitiveObjectState stateToInvestigate,
            ClassFileSource source,
            Set<TransitiveObjectState> originatingStates) throws IOException {
        // Generators for all paths to all originating states are collected here in the order
        // found.
        List<BasicModifierGenerator> result = new Vector<BasicModifierGenerator>();

        // The graph is converted and the all-pairs computation is repeated on every call, once per
        // state under investigation.
        DirectedGraph<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> jungGraph = JungUtil
                .convertToJungSparseMultiGraph(model.getModel());
        IJungASSPAlgorithm<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> alg = new JungFloydWarshall<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>();

        JungASSPResult<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> allShortestPaths = alg
                .getShortestPaths(
                        jungGraph,
                        new IJungDistanceMeasurer<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>() {

                            @Override
                            public double getEdgeLength(
                                    TransitiveObjectState startNode,
                                    TransitiveObjectState endNode,
                                    Graph<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> graph) {
                                return 1; // every edge has the same length
                            }
                        });
      /* calculate shortest paths to all originating states. For each shortest path,
           * create a basic modifier that contains the requests for removal. If this operation fails
           * try the next shortest path.
           */
        for (TransitiveObjectState transitiveObjectState : originatingStates) {
            // The path direction is from the investigated state to the originating state, not the
            // reverse.
            List<JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>>> shortestPaths = allShortestPaths
                    .getAllShortestPaths(stateToInvestigate,
                            transitiveObjectState);

            // A null result for this pair of states is skipped without a generator.
            if (shortestPaths != null) {
                for (JungPath<TransitiveObjectState, EdgeContainer<TransitiveObjectState, MethodInvocationSet>> jungPath : shortestPaths) {
                    List<MethodInvocation> invocationsToSupress = new Vector<MethodInvocation>();
                    // Exactly one invocation is picked per edge, so the list has as many entries
                    // as the path has edges.
                    for (Iterator<EdgeContainer<TransitiveObjectState, MethodInvocationSet>> iterator = jungPath.iterator(); iterator.hasNext();) {
                        EdgeContainer<TransitiveObjectState, MethodInvocationSet> edgeContainer = iterator
                                .next();
                        invocationsToSupress
                                .add(ModelCompleter
                                        .getBestMethodToSuppress(edgeContainer
                                                .getData()));
                    }
                    // One constructor invocation anywhere on the path discards the whole path, not
                    // just that edge.
                    boolean containsConstructorInvocation = false;
                    for (MethodInvocation methodInvocation : invocationsToSupress) {
                        if (methodInvocation.getIdentifier().isConstructor()) {
                            containsConstructorInvocation = true;
                            break;
                        }
                    }

                    if (!containsConstructorInvocation) {
                        // A fresh generator per path, so blocks from different paths never share a
                        // modifier class.
                        BasicModifierGenerator generator = new BasicModifierGenerator(
                                ModelCompleter.INSERT_MODIFIERCLASS);
                        for (MethodInvocation methodInvocation : invocationsToSupress) {
                            CallStack callStack = methodInvocation
                                    .getCallStack();
                            // The caller is the frame just below the top of the call stack; with
                            // only one frame there is no caller whose code holds the call, so the
                            // invocation is only logged.
                            if (callStack.size() > 1) {
                                MethodIdentifier callingMethod = callStack
                                        .getCallStack()
                                        .get(callStack.size() - 2)
                                        .getIdentifier();

                                // Instructions come from the caller's class file on the
                                // application class path, not from the traced run.
                                InsnList instructions = ModelCompleter
                                        .getMethodInstructions(source,
                                                callingMethod);
                                try {
                                    // Passing the invoked identifier makes the lookup compare name
                                    // and descriptor at that call site; a mismatch throws unless
                                    // the instruction there is a reflective call.
                                    int methodCallInstructionIndex = ModelCompleter
                                            .getMethodCallPosition(
                                                    methodInvocation
                                                            .getCallSiteId(),
                                                    instructions,
                                                    methodInvocation
                                                            .getIdentifier());
                                    // A call-site number beyond the caller's counted calls gives
                                    // -1. That case goes through the same logged IOException
                                    // handling as a mismatch.
                                    if (methodCallInstructionIndex == -1) {
                                        throw new IOException("No call site " + methodInvocation.getCallSiteId()
                                                + " in method " + callingMethod);
                                    }

                                    // all preconditions checked - generate
                                    // basic modifier
                                    generator
                                            .addSupressMethodCallBlock(
                                                    callingMethod,
                                                    methodInvocation,
                                                    methodCallInstructionIndex,
                                                    "Suppressing invocation of method "
                                                            + methodInvocation
                                            .getIdentifier());
                                } catch (IOException insertException) {
                                    // A failure drops only this invocation; the generator keeps
                                    // the blocks already added for the path's other invocations.
                                    logger.error("An error occured determining method call position. This may have to do with methods that cannot be instrumented. Please check.",
                                            insertException);
                                }
                            } else {
                                logger.warn("Unable to find invoking method for stack "
                                        + callStack);
                            }
                        }
                        if (generator.hasBlocks()) {
                            result.add(generator);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Prints a textual disassembly of the named class to standard output, looked up through the
     * same class source as the rest of the analysis.
     */
    private static void displayClass(String className, ClassFileSource source)
            throws NoSuchElementException, IOException {
        ClassFile classFile = source.getClassForName(className);
        displayClass(classFile.getClassBytes());
    }

    /**
     * EXPAND_FRAMES makes ASM hand expanded stack map frames to the printing visitor.
     */
    private static void displayClass(byte[] classBytes) {
        ClassReader classReader = new ClassReader(classBytes);
        TraceClassVisitor traceVisitor = new TraceClassVisitor(new PrintWriter(
                System.out));
        classReader.accept(traceVisitor, ClassReader.EXPAND_FRAMES);
    }

    /**
     * Picks one invocation from an edge. Void methods come first; among methods with the same
     * voidness, fewer declared arguments win, counted as Type entries so a long counts as one.
     * Example: int size(), void clear() and void add(Object) give clear(). The set must not be
     * empty, since get(0) on an empty list throws IndexOutOfBoundsException. Ties keep the set's
     * iteration order because Collections.sort is stable.
     */
    public static MethodInvocation getBestMethodToSuppress(
            MethodInvocationSet invocationSet) {
        // Copied into a list because the invocation set itself cannot be sorted.
        List<MethodInvocation> invocations = new Vector<MethodInvocation>(
                invocationSet.getInvocations());
        // sort the invocations by
        // - void methods first
        // - methods with less parameters
        Collections.sort(invocations, new Comparator<MethodInvocation>() {

            @Override
            public int compare(MethodInvocation o1, MethodInvocation o2) {
                MethodIdentifier firstIdentifier = o1.getIdentifier();
                MethodIdentifier secondIdentifier = o2.getIdentifier();

                boolean isFirstVoid = firstIdentifier.getReturnType().equals(
                        "V");
                boolean isSecondVoid = secondIdentifier.getReturnType().equals(
                        "V");

                // Exclusive or is true exactly when one of the two methods is void and the other
                // is not.
                if (isFirstVoid ^ isSecondVoid) {
                    // prefer the void method:
                    if (isFirstVoid) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else {
                    Type[] firstParameters = Type
                            .getArgumentTypes(firstIdentifier.getSignature());

                    Type[] secondParameters = Type
                            .getArgumentTypes(secondIdentifier.getSignature());

                    return firstParameters.length - secondParameters.length;
                }
            }
        });
        // select the first element as best method
        return invocations.get(0);
    }

    /**
     * Writes the type-state graph to resultFile with ObjectReaderWriter; the overload below does
     * the same for a whole model.
     */
    protected static void saveModel(
            de.milanix.cs.st.adabu.util.datastructures.Graph<String, List<MethodIdentifier>> typeState, File resultFile)
            throws IOException {
        ObjectReaderWriter<de.milanix.cs.st.adabu.util.datastructures.Graph<String, List<MethodIdentifier>>> writer = new ObjectReaderWriter<de.milanix.cs.st.adabu.util.datastructures.Graph<String, List<MethodIdentifier>>>();
        writer.write(typeState, resultFile);
    }

    protected static void saveModel(TransitiveObjectModel model, File resultFile)
            throws IOException {
        ObjectReaderWriter<TransitiveObjectModel> writer = new ObjectReaderWriter<TransitiveObjectModel>();
        writer.write(model, resultFile);
    }

    /**
     * Checks each modifier in list order. The tmp directory is wiped and the source compiled; if
     * compilation exits with 0, the tests are traced again with the modifier active, and the
     * models are mined and abstracted like the initial ones. Models not yet in the growing set are
     * logged and added. Any exception while mining or abstracting one trace is logged and costs
     * only that modifier's results.
     */
    protected Map<String, Set<TransitiveObjectModel>> processJavaClasses(
            List<JavaClass> javaClasses,
            List<TransitiveObjectModel> models, ClassFileSource source)
            throws IOException {
        logger.info("Checking " + javaClasses.size() + " modifications.");
        // Membership uses TransitiveObjectModel equals and hashCode, so a mined model equal to an
        // initial one is not counted as new.
        Set<TransitiveObjectModel> allModels = new HashSet<TransitiveObjectModel>();
        for (TransitiveObjectModel transitiveObjectModel : models) {
            allModels.add(transitiveObjectModel);
        }

        // Counts from 1 and is used only in log messages.
        int javaClassCounter = 1;
        // Cleaning happens before each compile, so the previous modifier's source, classes and
        // trace never reach the next run; the first pass also removes the initial trace written by
        // process.
        for (JavaClass javaClass : javaClasses) {
            // clean the tmp directory
            FileUtils.cleanDirectory(tmpDirectory);

            logger.trace("Checking modification number " + javaClassCounter
                    + " out of " + javaClasses.size() + " :");
            logger.trace(javaClass.toString());
            // Dotted fully qualified name: package p.q with class Inserter gives p.q.Inserter,
            // which traceModifiedTests passes as the modifier property.
            String modifierClassName = javaClass.getPackageName() + "."
                    + javaClass.getClassName();

            Util.ExecutionResult result = compile(javaClass);
            // compile method call
            if (result.getResult() == 0) {
                // Same file name as the initial trace. Thanks to the cleanup above, a run that
                // writes no trace makes mining fail on a missing file instead of rereading an old
                // one.
                File traceFile = new File(tmpDirectory + "/trace.ser");
                // if the compilation was successful, trace the current class.
                result = traceModifiedTests(testCommand, modifierClassName,
                        traceFile, workingDirectory, tmpDirectory,
                        compileClassPath);

                // The exit code of the modified run is only logged; its trace is mined whatever
                // that code is.
                logger.info("Result of tracing the modified test: "
                        + result.getResult());
                logger.debug(result.getOut());
                try {
                    // mine the models from the trace file, and abstract them
                    List<TransitiveObjectModel> newModels = mineModels(traceFile);
                    abstractModels(newModels, source, this.useClassNamesForComplexFields);
                    // for the output, we may produce a list of all models we
                    // found: count new and old models to see the differences
                    int newModelCounter = 0;
                    for (TransitiveObjectModel transitiveObjectModel : newModels) {
                        // if allModels does not contain the newModel, we found
                        // a new model.
                        if (!allModels.contains(transitiveObjectModel)) {
                            logger.info("Found new model: ");
                            logger.info(transitiveObjectModel.getModel()
                                    .createDottyRepresentation());

                            ++newModelCounter;
                            allModels.add(transitiveObjectModel);
                        }
                    }
                    // it is theoretically possible that we change a model 1 to
                    // model 2, and back to model 1
                    // it is also theoretically possible that we uncover flaky models
                    // we currently ignore both cases.
                    logger.info("Got " + newModelCounter
                            + " new models from test.");
                } catch (Exception exception) {
                    logger.error(
                            "An exception occured processing trace for java class "
                                    + javaClassCounter
                            + ". This trace will be ignored.",
                            exception);
                }
            } else {
                logger.error("Unable to compile class:");
                logger.error(result.getOut());
            }

            ++javaClassCounter;
        }
        // Built from allModels, so the initial models are included even if no modifier produced
        // anything new.
        return ModelCompleter
                .getTypeToModelMap(allModels);
    }

    /**
     * Groups models into sets by getClassName; equal models of one class collapse into one entry,
     * and an empty input gives an empty map.
     */
    public static Map<String, Set<TransitiveObjectModel>> getTypeToModelMap(
            Collection<TransitiveObjectModel> allModels) {
        Map<String, Set<TransitiveObjectModel>> typeToModelMap = new HashMap<String, Set<TransitiveObjectModel>>();
        for (TransitiveObjectModel transitiveObjectModel : allModels) {
            String type = transitiveObjectModel.getClassName();
            Set<TransitiveObjectModel> typeModels = typeToModelMap.get(type);
            if (typeModels == null) {
                typeModels = new HashSet<TransitiveObjectModel>();
                typeToModelMap.put(type, typeModels);
            }
            typeModels.add(transitiveObjectModel);
        }
        return typeToModelMap;
    }

    /**
     * For each edge into stateToInvestigate and each invocation on it, records a block with the
     * calling method, the index of the receiver load and the index of the call instruction. Each
     * usable invocation yields its own generator paired with that invocation. Invocations without
     * a caller frame, a locatable call site or a receiver load are skipped. A name or descriptor
     * mismatch at a call site throws IOException and ends the whole call, discarding pairs already
     * found.
     */
    public static List<Pair<BasicModifierGenerator, MethodInvocation>> insertMethodCall(
            TransitiveObjectModel model, MethodIdentifier methodToCall,
            TransitiveObjectState stateToInvestigate, ClassFileSource source)
            throws NoSuchElementException, IOException {
        List<Pair<BasicModifierGenerator, MethodInvocation>> result = new Vector<Pair<BasicModifierGenerator, MethodInvocation>>();

        // insert the call after any methods call to the state:
        // for each method call to the state, insert a call to the method
        GraphNode<TransitiveObjectState, MethodInvocationSet> nodeToInvestigate = model
                .getModel().getNodeForData(stateToInvestigate);
        Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>> predecessorNodes = nodeToInvestigate
                .getPredecessorNodes();
        for (int i = 0; i < predecessorNodes.size(); i++) {
            GraphNode<TransitiveObjectState, MethodInvocationSet> predecessorNode = predecessorNodes
                    .get(i);
            // This edge, from the predecessor into the investigated state, carries the invocations
            // that led into that state.
            GraphEdge<TransitiveObjectState, MethodInvocationSet> edge = predecessorNode
                    .getOutgoingEdgeToNode(nodeToInvestigate);
            // for each of the invocations on this edge, insert a modification
            for (final MethodInvocation invocation : edge.getData()) {
                // get the calling stack of the previous instruction
                CallStack callStack = invocation.getCallStack();
                if (callStack.size() > 1) {
                    /*
                           * get the invoked method
                           * get the invoking method
                           * get the position where to insert the call (of the invoked method of the previous instruction: after)
                           * process the bytecode to check if the method call is on the "this" object.
                           *
                           * this is done by getting the method parameter size
                           * then process instructions backwards, pushing and popping onto the stack,
                           * until the stack size is 1 + parameterSize (where 1 is representing the this object that should be on the stack)
                           * then, the next instruction index will be a LOAD_X on top of the stack.
                           *
                           * now, insert from the loadX on
                           * bug in the current implementation: may break for inner if/then/else code.
                           * however, first check run over all "this" modifers is useful to get basic insights.
                           */
                    MethodIdentifier precedingMethodCall = callStack
                            .getActiveMethod().getIdentifier();
                    // The top frame is the invoked method; the frame below it is the method whose
                    // code contains the call site.
                    MethodIdentifier callingMethod = callStack
                            .getCallStack().get(callStack.size() - 2)
                            .getIdentifier();

                    // getMethodCallPosition reads this id as a 0-based count of the caller's call
                    // instructions that pass isInstrumentedCallSite.
                    int callSiteId = invocation.getCallSiteId();
                    InsnList instructions = ModelCompleter
                            .getMethodInstructions(source, callingMethod);
                    int methodCallInstructionIndex = ModelCompleter
                            .getMethodCallPosition(callSiteId, instructions, invocation.getIdentifier());

                    if (methodCallInstructionIndex != -1) {
                        // if the method call on the "this" object can be analyzed
                        int thisLoadInstructionIndex = ModelCompleter
                                .getThisLoadInstructionIndex(instructions,
                                        methodCallInstructionIndex, invocation.getIdentifier());
                        // -1 means the backward walk never balanced to receiver plus arguments,
                        // and this invocation gets no block.
                        if (thisLoadInstructionIndex != -1) {
                            BasicModifierGenerator generator = new BasicModifierGenerator(
                                    ModelCompleter.INSERT_MODIFIERCLASS);
                            // add a new block to the generator
                            generator.addMethodCallBlock(callingMethod,
                                    methodToCall, precedingMethodCall,
                                    thisLoadInstructionIndex,
                                    methodCallInstructionIndex, "call to "
                                    + methodToCall + " after "
                                    + precedingMethodCall);
                            // add the generator the pool of `insert conditions
                            result.add(new Pair<BasicModifierGenerator, MethodInvocation>(generator,
                                    invocation));
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Parses the class named by the identifier and returns the instructions of the method with the
     * same name and descriptor. Indexes into this list are what the position helpers return and
     * what generator blocks receive.
     */
    public static InsnList getMethodInstructions(ClassFileSource source,
                                                 MethodIdentifier method) throws IOException {
        ClassFile classFile = source.getClassForName(method.getClassName());
        ClassNode classNode = ASMTreeUtilities.getClassNode(classFile
                .getClassBytes());
        MethodNode methodNode = ASMTreeUtilities.getMethod(classNode,
                method.getMethodName(), method.getSignature());
        return methodNode.instructions;
    }

    /**
     * Sums the operand stack slots of the descriptor's arguments without the receiver, where long
     * and double take two. Example: (JLjava/lang/String;D)V gives 2 + 1 + 2 = 5, and ()V gives 0.
     */
    public static int getParameterStackHeight(final String desc) {
        Type[] argTypes = Type.getArgumentTypes(desc);
        int effect = 0;
        // long and double have double stack size
        for (Type argType : argTypes) {
            effect += argType.getSize();
        }
        return effect;
    }

    /**
     * Walks backwards from the instruction before the call, adding each instruction's stack
     * effect, until the total equals the argument slots plus one for the receiver; that
     * instruction is taken as the receiver load. Example for (IJ)V: the target is 4, and going
     * back over LLOAD (+2), ILOAD (+1) and ALOAD (+1) reaches 4 at ALOAD. The walk follows
     * instruction order only. It returns -1 if the total never equals the target.
     */
    public static int getThisLoadInstructionIndex(final InsnList instructions,
                                                  final int methodCallIndex,
                                                  final MethodIdentifier calledMethodIdentifier) {
        // calculate stack effect
        int parameterStackEffect = ModelCompleter
                .getParameterStackHeight(calledMethodIdentifier.getSignature()) + 1;
        // do not forget about "this"

        int stackHeight = 0;

        for (int instructionIndex = methodCallIndex - 1; instructionIndex >= 0; instructionIndex--) {
            AbstractInsnNode instruction = instructions.get(instructionIndex);
            // When StackEffects throws a RuntimeException, the instruction is logged and left out
            // of the sum, and the walk goes on with the one before it.
            try {
                int effect = StackEffects.getEffectOnStack(instruction);
                stackHeight += effect;

                // if stackHeight matches the parameter size, we have found the
                // last bytecode instruction of parameter generation
                // this bytecode instruction should be the bytecode instruction
                // taking "this" from the local stack frame.

                if (stackHeight == parameterStackEffect) {

                    // From the found index, advances over following instructions with zero stack
                    // effect, stopping before the first one that changes the stack or at the
                    // instruction just before the call. Example: ALOAD at 5, zero-effect entries
                    // at 6 and 7, and ILOAD at 8 give 7.
                    int correctedInstructionIndex;
                    for (correctedInstructionIndex = instructionIndex; correctedInstructionIndex < methodCallIndex - 1; correctedInstructionIndex++) {
                        AbstractInsnNode correctedInstruction = instructions
                                .get(correctedInstructionIndex + 1);
                        int correctedEffect = StackEffects
                                .getEffectOnStack(correctedInstruction);
                        if (correctedEffect != 0) {
                            return correctedInstructionIndex;
                        }
                    }
                    // Both remaining returns yield correctedInstructionIndex: methodCallIndex - 1
                    // after a full advance, or instructionIndex when the found instruction sits
                    // right before the call.
                    if (correctedInstructionIndex != instructionIndex) {
                        return correctedInstructionIndex;
                    }
                    return instructionIndex;
                }
            } catch (RuntimeException exception) {
                logger.debug(
                        "An error occured identifying this load instruction",
                        exception);
            }
        }
        return -1;
    }

    /**
     * Returns the line-number positions ASMTreeUtilities reports for the method, sorted ascending
     * in place on the list it returned.
     */
    protected List<Integer> getLineNumberPositions(MethodIdentifier identifier,
                                                   ClassFileSource source) throws NoSuchElementException,
            IOException {
        ClassFile classFile = source.getClassForName(identifier.getClassName());
        ClassNode classNode = ASMTreeUtilities.getClassNode(classFile
                .getClassBytes());
        MethodNode methodNode = ASMTreeUtilities.getMethod(classNode,
                identifier.getMethodName(), identifier.getSignature());

        List<Integer> result = ASMTreeUtilities
                .getLineNumberPositions(methodNode);
        Collections.sort(result);

        return result;
    }

    /**
     * A prefix test, so java/lang/StringBuilder and java/lang/StringBuffer are excluded along with
     * java/lang/String; any other owner counts as a call site.
     */
    public static boolean isInstrumentedCallSite(String className) {
        if (className.startsWith("java/lang/String")
                || className.startsWith("java/lang/adabu/Tracer")) {
            // jump over string method calls - they do not have positions
            // instrumenting them.
            return false;
        }
        return true;
    }

    /**
     * True only for Method.invoke, Constructor.newInstance and Class.newInstance.
     * getMethodCallPosition uses this to accept a call site whose name and descriptor differ from
     * the expected method.
     */
    public static boolean isReflectionInvocation(final String className,
                                                 final String methodName) {
        if ((className.equals("java/lang/reflect/Method")
                && methodName.equals("invoke"))
                || (className.equals("java/lang/reflect/Constructor") && methodName
                .equals("newInstance"))
                || (className.equals("java/lang/Class") && methodName
                .equals("newInstance"))) {

            return true;
        }
        return false;
    }

    /**
     * Scans the list in order, numbering each MethodInsnNode whose owner passes
     * isInstrumentedCallSite from 0, and returns the instruction index of the one numbered
     * callSiteId. Example: calls to String.length, foo and bar make foo number 0 and bar number 1,
     * so callSiteId 1 returns bar's index. Only name and descriptor are compared with
     * calledMethod, never the owner. Returns -1 when there are fewer counted calls.
     */
    public static Integer getMethodCallPosition(final int callSiteId,
                                                final InsnList instructions,
                                                final MethodIdentifier calledMethod)
            throws NoSuchElementException, IOException {
        // Starts at -1 so that the first counted call gets number 0.
        int callSiteCounter = -1;

        for (int i = 0; i < instructions.size(); i++) {
            AbstractInsnNode instruction = instructions.get(i);
            if (instruction instanceof MethodInsnNode) {
                MethodInsnNode methodCall = (MethodInsnNode) instruction;
                if (!ModelCompleter.isInstrumentedCallSite(methodCall.owner)) {
                    continue;
                } else {
                    ++callSiteCounter;
                }

                if (callSiteCounter == callSiteId) {
                    // without an expected method, the position is returned unchecked
                    if (calledMethod != null
                            && !(methodCall.name.equals(calledMethod
                            .getMethodName()) && methodCall.desc
                            .equals(calledMethod.getSignature()))) {
                        if (!ModelCompleter.isReflectionInvocation(
                                methodCall.owner, methodCall.name)) {
                            throw new IOException(
                                    "Expected call to method " + calledMethod
                                            + " at position " + callSiteId
                                            + " but found call to "
                                            + methodCall.owner + "."
                                            + methodCall.name + methodCall.desc);

                        } else {
                            logger.warn(
                                    "Expected call to method " + calledMethod
                                            + " at position " + callSiteId
                                            + " but found reflection call "
                                            + methodCall.owner + "."
                                            + methodCall.name + methodCall.desc
                                            + " . Trying with reflection invocation.");

                        }
                    }
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Compares each node's state with the starting state by equals; a model holding only its
     * starting state gives an empty set, and completeModels then investigates nothing for it.
     */
    public static Set<TransitiveObjectState> getAllNonStartingStates(
            TransitiveObjectModel model) {
        Set<TransitiveObjectState> result = new HashSet<TransitiveObjectState>();
        for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : model.getModel()
                .getNodes()) {
            if (!node.getData().equals(model.getStartingState())) {
                result.add(node.getData());
            }
        }
        return result;
    }

    /**
     * A state is originating when at least one of its outgoing edges holds an invocation of the
     * method; the edge's target does not matter.
     */
    public static Set<TransitiveObjectState> getAllOriginatingStates(
            TransitiveObjectModel objectModel,
            MethodIdentifier methodIdentifier) {
        Set<TransitiveObjectState> states = new HashSet<TransitiveObjectState>();

        de.milanix.cs.st.adabu.util.datastructures.Graph<TransitiveObjectState, MethodInvocationSet> model = objectModel.getModel();
        Vector<GraphEdge<TransitiveObjectState, MethodInvocationSet>> edges = model
                .getEdges();
        for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : edges) {
            if (graphEdge.getData()
                    .getAllInvocationsOfMethod(methodIdentifier).size() > 0) {
                states.add(graphEdge.getStartNode().getData());
            }
        }
        return states;
    }

    /**
     * Groups invocations by their identifier; each set holds the invocations of one method, and an
     * empty input gives an empty map.
     */
    public static Map<MethodIdentifier, Set<MethodInvocation>> getIdentifierToInvocationsMap(
            Set<MethodInvocation> allInvocations) {
        Map<MethodIdentifier, Set<MethodInvocation>> result = new HashMap<MethodIdentifier, Set<MethodInvocation>>();
        for (MethodInvocation methodInvocation : allInvocations) {
            MethodIdentifier identifier = methodInvocation.getIdentifier();
            Set<MethodInvocation> invocationsForMethod = result
                    .get(identifier);
            if (invocationsForMethod == null) {
                invocationsForMethod = new HashSet<MethodInvocation>();
                result.put(identifier, invocationsForMethod);
            }
            invocationsForMethod.add(methodInvocation);
        }
        return result;
    }

    /**
     * Union of the invocation sets of all edges; invocations that compare equal on several edges
     * appear once.
     */
    public static Set<MethodInvocation> getInvokedMethods(
            TransitiveObjectModel objectModel) {
        Set<MethodInvocation> invokedMethods = new HashSet<MethodInvocation>();

        de.milanix.cs.st.adabu.util.datastructures.Graph<TransitiveObjectState, MethodInvocationSet> model = objectModel.getModel();
        Vector<GraphEdge<TransitiveObjectState, MethodInvocationSet>> edges = model
                .getEdges();
        for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : edges) {
            Set<MethodInvocation> methodInvocations = graphEdge.getData()
                    .getInvocations();
            for (MethodInvocation methodInvocation : methodInvocations) {
                invokedMethods.add(methodInvocation);
            }
        }

        return invokedMethods;
    }

    /**
     * Replaces each list element in place with its abstracted form. Missing fields are added
     * first, then type-state abstraction runs on that result, then the object id is set to -1. The
     * list must support set, and callers holding it see the new models.
     */
    public static void abstractModels(
            List<TransitiveObjectModel> models,
            ClassFileSource source, final boolean useClassNamesForComplexFields) {
        // abstract models
        for (int i = 0; i < models.size(); i++) {
            TransitiveObjectModel objectModel = models.get(i);
            // add missing fields
            MissingFieldsAdder adder = new MissingFieldsAdder(objectModel);
            objectModel = adder.createAbstractModel();
            // abstract one type-states
            TypeStateStateAbstracter abstracter = new TypeStateStateAbstracter(
                    objectModel, source, useClassNamesForComplexFields);
            objectModel = abstracter.createAbstractModel();
            objectModel.setObjectId(-1); // remove the object id information.
            models.set(i, objectModel);
        }
    }

    /**
     * Builds a fresh miner per trace with heapPathLength and acceptedTypes, reads the trace fully
     * and returns the mined models; the file is given both to the constructor and to readTrace.
     */
    public List<TransitiveObjectModel> mineModels(File traceFile)
            throws IOException {
        TypeSetDeepTransitiveModelMiner miner = new TypeSetDeepTransitiveModelMiner(
                traceFile, heapPathLength, null, acceptedTypes);

        miner.readTrace(traceFile);

        return miner.getModels();
    }

    /**
     * Only exit code 0 counts as success.
     */
    public static boolean isTestOk(
            Util.ExecutionResult executionResult) {
        if (executionResult.getResult() == 0) {
            return true;
        }
        return false;
    }

    /**
     * For every edge of every model, records the edge's start state under each invoked method's
     * identifier. Example: an edge A→B carrying calls of m and n adds A to the sets of both m and
     * n. States from different models end up in one set whenever they share a method identifier.
     */
    public static Map<MethodIdentifier, Set<TransitiveObjectState>> getMethodToInvokedStatesMap(
            List<TransitiveObjectModel> models) {
        Map<MethodIdentifier, Set<TransitiveObjectState>> result = new HashMap<MethodIdentifier, Set<TransitiveObjectState>>();
        for (TransitiveObjectModel transitiveObjectModel : models) {
            for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : transitiveObjectModel
                    .getModel().getEdges()) {
                for (MethodInvocation invocation : edge.getData()) {
                    MethodIdentifier identifier = invocation.getIdentifier();
                    Set<TransitiveObjectState> methodStates = result
                            .get(identifier);
                    if (methodStates == null) {
                        methodStates = new HashSet<TransitiveObjectState>();
                        result.put(identifier, methodStates);
                    }
                    methodStates.add(edge.getStartNode().getData());
                }
            }
        }
        return result;
    }

    /**
     * Writes the source under tmpDirectory in its package's directory tree and runs the compiler
     * with tmpDirectory as working directory. Example: package p.q and class Inserter give
     * tmpDirectory/p/q/Inserter.java and the relative argument p/q/Inserter.java. The returned
     * result carries the compiler's exit code and output.
     */
    protected Util.ExecutionResult compile(JavaClass javaClass)
            throws IOException {
        // write content:
        File packageDirectory = new File(tmpDirectory.getAbsolutePath()
                + File.separator
                + javaClass.getPackageName().replace('.', '/'));
        packageDirectory.mkdirs();
        File classFile = new File(packageDirectory.getAbsolutePath()
                + File.separator + javaClass.getClassName() + ".java");
        // A null encoding makes commons-io use the platform default charset.
        FileUtils.writeStringToFile(classFile, javaClass.getContent(), (String) null);

        // compile now
        // tmpdir must be cp
        List<String> args = new Vector<String>();
        args.add("-cp");
        // Entries are joined with ':' as on Unix-like systems; '.' and the relative source path
        // both resolve against tmpDirectory because it is the command's working directory.
        args.add(compileClassPath + ":" + ".");
        args.add(javaClass.getPackageName().replace('.', '/')
                + "/" + javaClass.getClassName() + ".java");

        // compile the modifier class.
        return Util.runCommand(compiler, args.toArray(new String[args.size()]),
                tmpDirectory, logger);
    }

    /**
     * Runs the test command with options that load the tracing agent and name the file for its
     * results. The agent's jars are appended to the bootstrap class path from libDir, and the
     * exclusion pattern is a regular expression over slash-separated class names. The option list
     * is also printed to standard output.
     */
    public Util.ExecutionResult traceTests(String testCommand, File traceFile,
                                           File workingDirectory, int timeout) throws ExecuteException,
            IOException {

        Vector<String> args = new Vector<String>();
        // write the trace file
        args.add("-Dadabu.resultfilename=" + traceFile.getAbsolutePath());
        args.add("-Dadabu.debug=true");
        // tracing the right objects
        args.add("-Dadabu.exclusionpattern=.*ClassLoader.*|java/lang/.*|java/io/.*|sun/misc.*|sun/reflect/.*|sun/net/.*|sun/instrument/.*");
        // adding the bootstrap classpath of the agent
        args.add("-Xbootclasspath/a:" + libDir + "/adabu-tracer-" + "0.5" + ".jar:" + libDir + "/adabu-core-"
                + "0.5" + ".jar" + ":" + libDir + "/commons-collections-3.2.1.jar" + ":" + libDir + "/asm-tree-3.1.jar" + ":" +
                libDir + "/asm-3.1.jar" + ":" + libDir + "/asm-commons-3.1.jar" + ":" +
                libDir + "/asm-util-3.1.jar");

        // add the agent to the classpath of the sut
        args.add("-javaagent:" + libDir + "/adabu-tracer-" + "0.5" +
                ".jar");
        System.out.println(args);
        // run the command
        return Util.runCommand(testCommand,
                args.toArray(new String[args.size()]), workingDirectory,
                logger, timeout);
    }

    /**
     * Works like traceTests, but also names the modifier class, turns the debug property off and
     * adds a second agent jar from libDir ahead of the tracer; agents given with -javaagent start
     * in command-line order. The bootstrap class path also gets tmpDirectory, the compile working
     * directory, and compileClassPath. The exclusion pattern additionally lists org/objectweb/asm
     * classes.
     */
    public Util.ExecutionResult traceModifiedTests(String testCommand,
                                                   String modifierClassName, File traceFile,
                                                   File workingDirectory, File tmpDirectory,
                                                   String compileClassPath) throws ExecuteException,
            IOException {

        // A fresh random identifier per run goes both into the child's -Dkill.identifier property
        // and to Util.runCommand.
        String killIdentifier = Long.toString(random.nextLong());

        logger.debug("Tracing modified test with kill identifier "
                + killIdentifier);

        Vector<String> args = new Vector<String>();
        // write the trace file
        args.add("-Dadabu.resultfilename=" + traceFile.getAbsolutePath());
        args.add("-Dadabu.debug=false");
        args.add("-Dkill.identifier=" + killIdentifier);

        // tracing the right objects
        // do not trace classnames starting with these strings
        args.add("-Dadabu.exclusionpattern=.*ClassLoader.*|java/lang/.*|java/io/.*|sun/misc.*|sun/reflect/.*|sun/net/.*|sun/instrument/.*|org/objectweb/asm/.*");

        // select the modifier class
        args.add("-Dadabu.modifier=" + modifierClassName);
        // adding the bootstrap classpath of the agent + the tmp directory + the
        // original build dir
        args.add("-Xbootclasspath/a:" + libDir + "/adabu-tracer-" + "0.5" + ".jar:" + libDir + "/adabu-core-"
                + "0.5" + ".jar" + ":" + libDir + "/commons-collections-3.2.1.jar" + ":" + libDir + "/asm-tree-3.1.jar" + ":" +
                libDir + "/asm-3.1.jar" + ":" + libDir + "/asm-commons-3.1.jar" + ":" +
                libDir + "/asm-util-3.1.jar" + ":" + tmpDirectory.getAbsolutePath()
                + ":" + compileClassPath);
        // add the own agent to the classpath of the sut
        args.add("-javaagent:" + libDir + "/" + "tautoko-core-" + "0.1-SNAPSHOT" + ".jar");
        // add the agent to the classpath of the sut
        args.add("-javaagent:" + libDir + "/adabu-tracer-" + "0.5" +
                ".jar");
        // run the command
        return Util.runCommand(testCommand,
                args.toArray(new String[args.size()]), workingDirectory,
                logger, timeout, killIdentifier);
    }

    /**
     * Null until process has run with a passing test suite; afterwards it holds the initial
     * abstracted models grouped by class name.
     */
    public Map<String, Set<TransitiveObjectModel>> getTypeToInitialModelMap() {
        return this.typeToInitialModelMap;
    }
}
