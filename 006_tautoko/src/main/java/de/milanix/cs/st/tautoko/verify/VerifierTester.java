/*
 * Mines object models from a traced run of the test suite. It then builds code changes that insert
 * or suppress method calls in model states that ModelCompleter lists neither as originating nor as
 * invoked states of that method, and checks which of them a verifier reports. test() traces and
 * mines, reads the accepted type names from the XML specification and collects one
 * ModificationInformation per distinct generated modifier. processModifications writes, compiles
 * and loads each modifier, rewrites the instrumented classes into tmpDirectory/modified and reruns
 * the tests. Stack traces from that run are matched against the changed call sites, and the
 * verifier's violations are filtered by those matches. Results go to resultDirectory, numbered per
 * modification.
 */
package de.milanix.cs.st.tautoko.verify;

import de.milanix.cs.st.adabu.core.CallStack;
import de.milanix.cs.st.adabu.core.InvokedMethod;
import de.milanix.cs.st.tautoko.miner.TypeSetDeepTransitiveModelMiner;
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
import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;
import de.milanix.cs.st.ibugs.util.Util;
import de.milanix.cs.st.tautoko.completion.BasicModifierGenerator;
import de.milanix.cs.st.tautoko.completion.JavaClass;
import de.milanix.cs.st.tautoko.completion.ModelCompleter;
import de.milanix.cs.st.tautoko.instrument.IModifier;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.ExecuteException;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.filters.StringInputStream;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class VerifierTester {

    /**
     * Passed to Util.runCommand as the limit for each javac run; test runs use the configurable
     * timeout field instead.
     */
    private static final int TIMEOUT_COMPILE = 50000;
    private File workingDirectory;
    /**
     * Scratch space shared by all steps: it receives trace.ser, is wiped at the start of every
     * modification, then holds the generated source, its class file and the modified/
     * subdirectory, and is also handed to the verifier driver.
     */
    private File tmpDirectory;
    /**
     * Receives N.modifier, N.testout, N.verifierout, N.allviolations and N.foundviolations, where
     * N is the 1-based position of the modification in the processed collection.
     */
    private File resultDirectory;
    /**
     * Used for the traced run, through ModelCompleter, and for the modified run, where
     * runModifiedTest passes -cp and -Dkill.identifier arguments to it.
     */
    private String testCommand;
    /**
     * Colon-separated path read by ClassPathClassFileSource. Test and verifier runs append it
     * after the modified-class directory.
     */
    private String appClassPath;
    private String compileClassPath;
    private String libDir;
    /**
     * Always holds exactly the one type name given to the constructor. The miner receives the
     * whole set, and the ModelCompleter receives its single element.
     */
    private Set<String> acceptedTypes;
    private int heapPathLength;
    /**
     * Limit for both the traced and the modified test runs; a modified run whose result is
     * Util.RESULT_TIMEOUT is skipped without writing any result files.
     */
    private int timeout;
    private final static Logger logger = Logger.getLogger(VerifierTester.class);
    /**
     * Produces one kill identifier per modified test run.
     */
    private Random random = new Random();
    private IVerifierDriver verifierDriver;
    private boolean useClassNamesForComplexFields = false;
    /**
     * XML specification text. The id attributes of its graph elements name the types that get
     * modifications, and the whole text is also passed to the verifier driver.
     */
    private String spec;
    private TransitiveObjectModel specificationModel;
    /**
     * True selects the false-positive mode: runs that raise exceptions are ignored, and only
     * exception-free runs go to the verifier, where every violation inside an instrumented class
     * counts as found. False keeps only exception-raising runs.
     */
    private boolean falsePositives;

    public VerifierTester(File workingDirectory, File tmpDirectory, File resultDirectory,
            String testCommand, String appClassPath, String compileClassPath, String libDir,
            String acceptedType, int heapPathLength,
            TransitiveObjectModel specificationModel,
            int timeout, IVerifierDriver verifierDriver,
            String spec, boolean useClassNamesForComplexFields, boolean falsePositives) {
        this.workingDirectory = workingDirectory;
        this.tmpDirectory = tmpDirectory;
        this.testCommand = testCommand;
        this.resultDirectory = resultDirectory;
        this.appClassPath = appClassPath;
        this.compileClassPath = compileClassPath;
        this.libDir = libDir;
        // Collections.singleton gives an immutable set of size one, so
        // acceptedTypes.iterator().next() in test() always yields acceptedType.
        this.acceptedTypes = Collections.singleton(acceptedType);
        this.heapPathLength = heapPathLength;
        this.specificationModel = specificationModel;
        this.timeout = timeout;
        this.verifierDriver = verifierDriver;
        this.spec = spec;
        this.useClassNamesForComplexFields = useClassNamesForComplexFields;
        this.falsePositives = falsePositives;
    }

    /**
     * Runs the whole pipeline once. It stops early, without mining, when ModelCompleter.isTestOk
     * rejects the traced run. SAX and I/O failures while reading the trace or the specification
     * propagate to the caller.
     */
    public void test()
            throws IOException, ClassNotFoundException, InstantiationException,
            IllegalAccessException, SAXException {
        ClassFileSource source = new ClassPathClassFileSource(appClassPath);
        // trace the unmodified tests the way the model completer does
        ModelCompleter completer = new ModelCompleter(workingDirectory, tmpDirectory, testCommand,
                appClassPath, compileClassPath, acceptedTypes.iterator().next(), libDir, null,
                heapPathLength, timeout, useClassNamesForComplexFields);
        // The trace lives in tmpDirectory, so it must be mined before processModifications starts,
        // because that method wipes the directory for every modification.
        File traceFile = new File(tmpDirectory + "/trace.ser");
        Util.ExecutionResult result = completer.traceTests(testCommand, traceFile, workingDirectory, timeout);
        if (!ModelCompleter.isTestOk(result)) {
            logger.error("Unable to successfully run test suite to mine models. Process output follows.");
            logger.error(result.getOut());
            return;
        }
        List<TransitiveObjectModel> models = mineModels(traceFile);
        ModelCompleter.abstractModels(models, source, useClassNamesForComplexFields);
        Map<String, Set<TransitiveObjectModel>> typeToModelMap = ModelCompleter.getTypeToModelMap(models);
        // Only types listed in the specification's graph ids get modifications; the others are
        // logged and skipped in getModifications.
        String[] types = getTypesFromSpec(spec);
        // equal modifications (same generated class) are processed once
        Set<ModificationInformation> modifications = new LinkedHashSet<ModificationInformation>(
                getModifications(source, typeToModelMap, types));
        processModifications(modifications, source);
    }

    /**
     * Every modification goes through clean, generate, compile, load, transform, run and match.
     * Any exception thrown after a successful compile is caught per modification, so one broken
     * modifier does not stop the rest. A compile failure only logs the javac output.
     */
    private void processModifications(
            Collection<ModificationInformation> modifications,
            ClassFileSource source)
            throws IOException, ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        // 1-based counter that appears in the log and names every result file of this
        // modification.
        int modificationCounter = 0;
        for (ModificationInformation modification : modifications) {
            modificationCounter++;
            logger.info("Processing modification " + modificationCounter
                    + " out of " + modifications.size());
            // Wiping first removes the previous modification's sources, class files and modified/
            // directory, so classes transformed for an earlier modification never end up on this
            // run's class path.
            FileUtils.cleanDirectory(tmpDirectory);

            // These names select the classes whose bytes the loaded modifier transforms and writes
            // to modified/.
            Set<String> instrumentedClasses
                    = modification.getModifier().getInstrumentedClassNames();
            JavaClass javaClass = modification.getModifier().generateClass();
            File javaFile = writeJavaClass(javaClass, tmpDirectory);
            // javac runs without -d, so it writes the class file next to its source; the next step
            // derives the class file path from the source path on that basis.
            Util.ExecutionResult result = compileClasses(Collections
                    .singletonList(javaFile), tmpDirectory, compileClassPath);
            if (result.getResult() == 0) {
                logger.info("Successfully compiled classes.");
                File classFile = new File(javaFile.getPath().replace(".java", ".class"));
                try {
                    // Builds the dotted binary name, for example package "org/x" or "org.x" with
                    // class "Gen" gives "org.x.Gen". It must equal the name loadModifier compares
                    // against, because only that exact name is defined from the loaded bytes.
                    IModifier modifier = loadModifier(classFile, javaClass.getPackageName().replace('/', '.') + "."
                            + javaClass.getClassName());
                    File modifiedClassesDirectory = new File(tmpDirectory.getPath() + "/modified");
                    modifiedClassesDirectory.mkdirs();
                    // Each transformed class is written under modified/ at the directory path of
                    // its internal name, so it can sit ahead of the application classes on the
                    // class path.
                    Map<String, byte[]> modifiedClasses = modifyClasses(modifier, source, instrumentedClasses);
                    for (String className : modifiedClasses.keySet()) {
                        writeClassFile(className, modifiedClasses.get(className),
                                modifiedClassesDirectory);
                    }
                    logger.info("Running modified test to look for exceptions.");
                    Util.ExecutionResult modifiedTestResult = runModifiedTest(modifiedClassesDirectory);
                    // Any result other than a timeout is examined, including a non-zero exit
                    // status, because the matching below works on the exceptions the tests print.
                    if (modifiedTestResult.getResult() != Util.RESULT_TIMEOUT) {
                        File modifierFile = new File(resultDirectory + "/" + modificationCounter + ".modifier");
                        // The modifier source and the full test output are saved before any
                        // matching, so they exist even when a later step throws.
                        FileUtils.writeStringToFile(modifierFile, modification.getModifier().generateClass().getContent());
                        File testOutputFile = new File(resultDirectory + "/" + modificationCounter + ".testout");
                        FileUtils.writeStringToFile(testOutputFile, modifiedTestResult.getOut().toString());
                        // Each inner list is one block of consecutive "at" lines, with the
                        // innermost frame first.
                        List<List<Statement>> stackTraces = getStackTracesFromOutput(modifiedTestResult.getOut());
                        if (stackTraces.size() > 0) {
                            if (falsePositives) {
                                logger.info("Trace raises an exception and will be ignored.");
                            } else {
                                logger.info("Trace raises an exception and will be processed.");
                                logger.info("Modification: " + modification);
                                logger.info("Test output: " + modifiedTestResult.getOut());
                                // Process regularly.
                                List<Pair<MethodInvocation, Integer>> invocationsThatTriggerExceptions
                                        = new Vector<Pair<MethodInvocation, Integer>>();
                                // First strategy: an invocation counts when its calling method
                                // appears in some stack trace at the source line of the changed
                                // call. The Pair keeps that line, so violations can later be
                                // matched by class and line.
                                for (MethodInvocation invocation : modification.getInvocations()) {
                                    InvokedMethod callingMethod = invocation.getCallStack().getCallingMethod();
                                    logger.info("Checking invocation " + callingMethod);
                                    // Can throw, for example NoSuchElementException when the
                                    // caller's class is missing, which ends this modification
                                    // through the surrounding catch.
                                    int lineNumber = getLineNumberForInvocation(invocation, source);
                                    List<Statement> matchingStackTraceEntries = getMatchingStackTraceEntries(
                                            stackTraces, callingMethod.getIdentifier(), lineNumber);
                                    if (matchingStackTraceEntries.size() > 0) {
                                        invocationsThatTriggerExceptions.add(
                                                new Pair<MethodInvocation, Integer>(invocation, lineNumber));
                                    }
                                }
                                if (invocationsThatTriggerExceptions.size() > 0) {
                                    logger.info("Found " + invocationsThatTriggerExceptions.size()
                                            + " invocations that trigger exceptions.");
                                    testVerifierForBug(modification, modifiedClassesDirectory,
                                            invocationsThatTriggerExceptions,
                                            modifiedTestResult,
                                            modificationCounter);
                                } else {
                                    // Fallback when no changed call site shows up in a trace: the
                                    // frames that call into the modified type's class hierarchy
                                    // from outside become the statements that violations are
                                    // matched against.
                                    List<Statement> firstInvocationStatements
                                            = getFirstInvocationOfMethodInType(stackTraces, modification.getType(),
                                                    source);
                                    if (firstInvocationStatements.size() > 0) {
                                        logger.info("Found " + firstInvocationStatements.size()
                                                + " invocations in stack trace:");
                                        for (Statement statement : firstInvocationStatements) {
                                            logger.info(statement);
                                        }
                                        testVerifierForStackTraceBug(modification, modifiedClassesDirectory,
                                                firstInvocationStatements,
                                                modifiedTestResult, modificationCounter);
                                    } else {
                                        logger.info("No matching stack trace entries found at all.");
                                    }
                                }
                            }
                        } else {
                            if (falsePositives) {
                                logger.info("Trace does not contain an exception. Will look for false positives.");
                                // In false-positive mode there is no stack trace to match against.
                                // Each instrumented class gets a placeholder statement with line
                                // -1, which matches any line, so every violation reported in those
                                // classes counts as found.
                                List<Statement> firstInvocationStatements = new Vector<Statement>();
                                for (String className : modification.modifier.getInstrumentedClassNames()) {
                                    firstInvocationStatements.add(new Statement(className, "fakeMethod", -1));
                                }
                            testVerifierForStackTraceBug(modification, modifiedClassesDirectory,
                                    firstInvocationStatements,
                                    modifiedTestResult, modificationCounter);
                            } else {
                                logger.info("No exception found. This modification is skipped.");
                            }
                        }
                    } else {
                        logger.info("Test ran into timeout. Will skip this modification.");
                    }
                } catch (Exception processingException) {
                    // The result files already written for this modification stay in
                    // resultDirectory even though its processing stopped here.
                    logger.error("An error occured processing modification "
                            + modificationCounter, processingException);
                }
            } else {
                logger.error("Unable to compile classes. Output follows:");
                logger.error(result.getOut());
            }
        }
        logger.info("Done processing modifications.");
    }

    /**
     * Returns the type itself plus each superclass found by repeatedly asking
     * ASMUtilities.getSuperClassName, until it returns null. If a class in the chain cannot be
     * found, the names gathered so far are returned with a warning, so an unresolvable ancestor
     * shortens the result instead of failing. Interfaces are not followed.
     */
    private Set<String> getSuperTypes(String type, ClassFileSource source) throws IOException {
        Set<String> result = new HashSet<String>();
        result.add(type);
        do {
            try {
                ClassFile classFile = source.getClassForName(type);
                type = ASMUtilities.getSuperClassName(classFile.getClassBytes());
                if (type != null) {
                    result.add(type);
                }
            } catch (NoSuchElementException ex) {
                logger.warn("Unable to resolve class " + type);
                return result;
            }
        } while (type != null);
        return result;
    }

    /**
     * For each stack trace, finds the outermost frame whose class is in the type's superclass
     * chain and returns the frame just below it, which is that frame's caller. Example: trace
     * [x/A.m@10, x/T.foo@20, x/Client.run@30, x/Main.main@5] with types {x/T} scans from index 3
     * down to the match at 1 and returns x/Client.run@30. The set drops duplicate callers that
     * appear in several traces.
     */
    private List<Statement> getFirstInvocationOfMethodInType(List<List<Statement>> stackTraces,
            String type, ClassFileSource source) throws IOException {
        Set<Statement> result = new HashSet<Statement>();
        Set<String> types = getSuperTypes(type, source);
        for (List<Statement> stackTrace : stackTraces) {
            int firstCallIndex = -1;
            // Scanning from the end finds the outermost matching frame, because printed Java stack
            // traces list the innermost frame first.
            for (int stackTraceIndex = stackTrace.size() - 1; stackTraceIndex >= 0; stackTraceIndex--) {
                Statement currentStatement = stackTrace.get(stackTraceIndex);
                if (types.contains(currentStatement.className)) {
                    firstCallIndex = stackTraceIndex;
                    break;
                }
            }
            // A matching frame at the very end of the trace has no caller in the trace, so that
            // trace contributes nothing.
            if (firstCallIndex != -1 && (firstCallIndex < stackTrace.size() - 1)) {
                Statement callingStatement = stackTrace.get(firstCallIndex + 1);
                result.add(callingStatement);
            }
        }
        return new Vector<Statement>(result);
    }

    /**
     * Runs the verifier on the instrumented methods and keeps the violations whose class and line
     * match one of the given statements. The verifier output and both violation lists are saved
     * under the modification's number.
     */
    private void testVerifierForStackTraceBug(ModificationInformation modification,
            File modifiedClassFileDirectory, List<Statement> statements,
            Util.ExecutionResult testOutput, int modificationNumber) throws IOException {
        // The modified-class directory is listed before the application path, and the entries are
        // joined with ':'.
        String classPath = modifiedClassFileDirectory.getAbsolutePath() + ":"
                + appClassPath;
        Pair<Util.ExecutionResult, List<Violation>> verifierResult = verifierDriver
                .testVerifierOnMethods(modification.getModifier().getInstrumentedMethods(), classPath,
                spec, tmpDirectory);
        List<Violation> violations = verifierResult.getV();
        List<Violation> foundViolations = getViolationsThatCorrespondToStackTrace(violations,
                statements);
        logger.info(foundViolations.size() + " out of " + violations.size() + " reported violations"
                + " correspond to stack trace entries.");
        // Logged only at debug level; saveResult writes the same text to N.verifierout.
        logger.debug(verifierResult.getU().toString());
        saveResult(modification, testOutput, modificationNumber, verifierResult, foundViolations);
    }

    /**
     * The result gets one entry per matching statement, so the same violation can appear more than
     * once when several statements share its class and line. A statement with line -1 matches
     * any line of its class.
     */
    private List<Violation> getViolationsThatCorrespondToStackTrace(List<Violation> violations,
            List<Statement> statements) {
        List<Violation> result = new Vector<Violation>();
        for (Violation violation : violations) {
            for (Statement statement : statements) {
                // Class names are compared as exact strings, so a violation matches only if its
                // class name uses the same slash-separated form the stack trace parser produces.
                if (violation.getClassName().equals(statement.className)) {
                    if (violation.getLineNumber() == statement.lineNumber || statement.lineNumber == -1) {
                        result.add(violation);
                    }
                }
            }

        }
        return result;
    }

    /**
     * Runs the verifier like the stack-trace variant but matches violations against the changed
     * call sites. Because the matches are map keys, each violation appears at most once in the
     * saved found list.
     */
    private void testVerifierForBug(ModificationInformation modification,
            File modifiedClassFileDirectory, List<Pair<MethodInvocation, Integer>> invocations,
            Util.ExecutionResult testOutput, int modificationNumber) throws IOException {
        String classPath = modifiedClassFileDirectory.getAbsolutePath() + ":"
                + appClassPath;
        Pair<Util.ExecutionResult, List<Violation>> verifierResult
                = verifierDriver.testVerifierOnMethods(
                        modification.modifier.getInstrumentedMethods(),
                        classPath, spec, tmpDirectory);
        List<Violation> violations = verifierResult.getV();
        Map<Violation, Pair<MethodInvocation, Integer>> violationsThatCorrespondToModifications
                = getViolationsThatCorrespondToModifications(violations, invocations);
        logger.info(violationsThatCorrespondToModifications.size() + " out of " + violations.size() + " reported violations"
                + " correspond to modifications.");
        saveResult(modification, testOutput, modificationNumber, verifierResult,
                new Vector<Violation>(violationsThatCorrespondToModifications.keySet()));
    }

    /**
     * Writes the common verifier records, then the filtered list as a serialized N.foundviolations
     * file, so the numbers in both files can be compared per modification.
     */
    private void saveResult(ModificationInformation information,
            Util.ExecutionResult testOutput, int modificationNumber,
            Pair<Util.ExecutionResult, List<Violation>> verifierResult,
            List<Violation> foundViolations) throws IOException {
        saveCommonResults(information, testOutput,
                modificationNumber, verifierResult);
        File violationsFoundFile = new File(resultDirectory + "/"
                + modificationNumber + ".foundviolations");
        ObjectReaderWriter<List<Violation>> violationWriter
                = new ObjectReaderWriter<List<Violation>>();
        violationWriter.write(foundViolations, violationsFoundFile);
    }

    /**
     * N.verifierout holds the toString text of the verifier's execution result, and
     * N.allviolations holds the serialized list of every reported violation, before any filtering.
     */
    private void saveCommonResults(ModificationInformation information,
            Util.ExecutionResult testOutput, int modificationNumber,
            Pair<Util.ExecutionResult, List<Violation>> verifierResult) throws IOException {
        File verifierOutputFile = new File(resultDirectory + "/"
                + modificationNumber + ".verifierout");
        FileUtils.writeStringToFile(verifierOutputFile, verifierResult.getU().toString());
        ObjectReaderWriter<List<Violation>> violationWriter
                = new ObjectReaderWriter<List<Violation>>();
        File violationOutputFile = new File(resultDirectory + "/"
                + modificationNumber + ".allviolations");
        violationWriter.write(verifierResult.getV(), violationOutputFile);
    }

    private Map<Violation, Pair<MethodInvocation, Integer>> getViolationsThatCorrespondToModifications(
            List<Violation> violations,
            List<Pair<MethodInvocation, Integer>> modifications) {
        Map<Violation, Pair<MethodInvocation, Integer>> result
                = new HashMap<Violation, Pair<MethodInvocation, Integer>>();
        for (Violation violation : violations) {
            if (violation.getLineNumber() != -1) {
                for (Pair<MethodInvocation, Integer> modification : modifications) {
                    if (violation.getLineNumber() == modification.getV()) {
                        if (violation.getClassName().equals(modification.getU().getCallStack()
                                .getCallingMethod().getIdentifier().getClassName())) {
                            result.put(violation, modification);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects frames, across all traces, whose class and method name equal the identifier's. The
     * result is used only for its size, to decide whether an invocation appears in any trace.
     */
    private List<Statement> getMatchingStackTraceEntries(List<List<Statement>> stackTraces,
            MethodIdentifier identifier, int lineNumber) {
        List<Statement> result = new Vector<Statement>();
        for (List<Statement> stackTrace : stackTraces) {
            for (Statement statement : stackTrace) {
                // Turning dots into slashes lets either notation compare against the
                // slash-separated identifier; frames from getStackTracesFromOutput already use
                // slashes.
                String statementClassName = statement.className.replace('.', '/');
                if (statementClassName.equals(identifier.getClassName())
                        && identifier.getMethodName().equals(statement.methodName)) {
                    // A frame without line information (-1) matches on class and method alone;
                    // otherwise its line must equal the call site's line. Example: with lineNumber
                    // 42, frames Foo.bar@-1 and Foo.bar@42 match, Foo.bar@43 does not.
                    if (statement.lineNumber == -1) {
                        result.add(statement);
                    } else if (statement.lineNumber == lineNumber) {
                        result.add(statement);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds the source line of the call that produced the invocation. It takes the caller from the
     * call stack, loads that caller's bytecode from the source, picks the invoke instruction the
     * active method's call-site id designates, and looks up that instruction's line.
     */
    public static int getLineNumberForInvocation(MethodInvocation invocation,
            ClassFileSource source) throws NoSuchElementException, IOException {
        CallStack callStack = invocation.getCallStack();
        // The active method is the last entry of the call stack and its caller sits directly
        // beneath it, at size - 2.
        InvokedMethod callingMethod = callStack.getCallStack().get(callStack
                .size() - 2);
        ClassFile classFile = source.getClassForName(callingMethod.getIdentifier()
                .getClassName());
        ClassNode classNode = ASMTreeUtilities.getClassNode(classFile.getClassBytes());
        Map<MethodIdentifier, InsnList> methodByteCode = ASMTreeUtilities.
                getInstructionsForMethods(classNode);
        // The caller's identifier must be a key in the map built from its own class for the
        // lookups below to find its instructions.
        InsnList methodInstructions = methodByteCode.get(callingMethod.getIdentifier());
        Map<AbstractInsnNode, Integer> lineNumberMapping
                = ASMTreeUtilities.getLineNumberMapping(methodInstructions);
        // The call-site id chooses the specific invoke instruction, which matters when the caller
        // calls the same method more than once.
        MethodInsnNode methodInsnNode = ASMTreeUtilities.getCallSiteInstruction(methodInstructions,
                callStack.getActiveMethod().getCallSiteId());
        logger.info("Mapping invocation of " + callStack.getActiveMethod().getIdentifier() + " to call to "
                + methodInsnNode.owner + "." + methodInsnNode.name + methodInsnNode.desc);
        // If the instruction has no line entry, unboxing the missing value throws
        // NullPointerException, which the per-modification catch in processModifications reports.
        return lineNumberMapping.get(methodInsnNode);
    }

    /**
     * Matches a whole frame line with file and line number: text before "at ", the method call up
     * to '(', the file name up to ':', and the line up to ')'. For "\tat
     * com.x.Foo.bar(Foo.java:42)", group 1 is "com.x.Foo.bar" and group 3 is "42".
     */
    private static Pattern withDebugInformationPattern
            = Pattern.compile(".*at ([^\\(]*)\\(([^:]*):([^\\)]*)\\)", Pattern.DOTALL);
    /**
     * Fallback for frames without a line, such as "(Native Method)" or "(Unknown Source)"; only
     * the method call is captured and the line stays -1.
     */
    private static Pattern withoutDebugInformationPattern
            = Pattern.compile(".*at ([^\\(]*)\\(.*", Pattern.DOTALL);

    /**
     * Splits the output on '\n' and groups consecutive frame lines into one list per trace.
     * Example: "java.lang.IllegalStateException\n\tat a.B.c(B.java:7)\n\tat a.D.e(D.java:3)"
     * yields one trace [a/B.c@7, a/D.e@3]. Output without frame lines yields an empty list.
     */
    public static List<List<Statement>> getStackTracesFromOutput(String output) {
        List<List<Statement>> stackTraces
                = new Vector<List<Statement>>();
        List<Statement> currentStackTrace = null;
        String[] lines = output.split("\n");
        boolean lastLineStackTrace = false;
        for (String line : lines) {
            String methodCall = null;
            int lineNumber = -1;
            Matcher matcher = withDebugInformationPattern
                    .matcher(line);
            if (matcher.matches()) {
                methodCall = matcher.group(1);
                lineNumber = Integer.parseInt(matcher.group(3));
            } else {
                matcher = withoutDebugInformationPattern
                        .matcher(line);
                if (matcher.matches()) {
                    methodCall = matcher.group(1);
                }
            }
            if (methodCall != null) {
                // A frame line that follows a non-frame line opens a new trace, so header lines
                // such as "Caused by: ..." or "... 5 more" split a chained exception into separate
                // traces.
                if (!lastLineStackTrace) {
                    lastLineStackTrace = true;
                    currentStackTrace = new Vector<Statement>();
                    stackTraces.add(currentStackTrace);
                }
                // Splits at the last dot: "com.x.Foo$In.run" becomes class "com/x/Foo$In" and
                // method "run". A call without any dot adds no statement, although the trace it
                // opened stays in the result.
                int lastDotIndex = methodCall.lastIndexOf('.');
                if (lastDotIndex != -1) {
                    String className = methodCall.substring(0, lastDotIndex)
                            .replace('.', '/');
                    String methodName = methodCall.substring(lastDotIndex + 1);
                    Statement statement = new Statement(className, methodName, lineNumber);
                    currentStackTrace.add(statement);
                }
            } else {
                // Any non-frame line closes the current trace.
                lastLineStackTrace = false;
            }
        }
        return stackTraces;
    }

    /**
     * Writes the bytes to baseDirectory + "/" + internal name + ".class". The name is split at its
     * first '/', and both parts are rejoined with '/': "org/x/Y" gives directory base/org and file
     * base/org/x/Y.class, and FileUtils.writeByteArrayToFile creates the missing parent
     * directories. A name without '/' lands directly in baseDirectory/.
     */
    public static void writeClassFile(String fullyQualifiedClassName, byte[] bytes, File baseDirectory) throws IOException {
        String packageName = "";
        String className = fullyQualifiedClassName;
        int lastIndex = fullyQualifiedClassName.indexOf('/');
        if (lastIndex != -1) {
            packageName = fullyQualifiedClassName.substring(0, lastIndex);
            className = fullyQualifiedClassName.substring(lastIndex + 1);
        }
        File classFileDirectory = new File(baseDirectory + "/" + packageName);
        classFileDirectory.mkdirs();
        File classFile = new File(classFileDirectory + "/" + className + ".class");
        FileUtils.writeByteArrayToFile(classFile, bytes);
    }

    /**
     * Transforms each named class with the modifier and returns the new bytes keyed by class name.
     * If any class cannot be found, the exception aborts the whole call and no partial map is
     * returned.
     */
    public Map<String, byte[]> modifyClasses(IModifier modifier,
            ClassFileSource source, Collection<String> instrumentedClasses) throws NoSuchElementException, IOException {
        Map<String, byte[]> modifiedClasses = new HashMap<String, byte[]>();
        for (String className : instrumentedClasses) {
            ClassFile classFile = source.getClassForName(className);
            byte[] originalClassBytes = classFile.getClassBytes();
            byte[] transformedBytes = modifier.transform(className, originalClassBytes);
            modifiedClasses.put(className, transformedBytes);
        }
        return modifiedClasses;
    }

    /**
     * Defines the compiled modifier in a fresh class loader and instantiates it. Only the exact
     * name className is defined from the file's bytes; every other name is delegated to this
     * class's own loader.
     */
    public IModifier loadModifier(File modifierFile, final String className) throws IOException,
            ClassNotFoundException, InstantiationException, IllegalAccessException {
        final byte[] classBytes = FileUtils.readFileToByteArray(modifierFile);
        ClassLoader myClassLoader = new ClassLoader(this.getClass().getClassLoader()) {

            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                // Delegating every other name lets the modifier link against the IModifier type
                // already loaded here, which the cast below needs.
                if (name.equals(className)) {
                    return defineClass(name, classBytes, 0, classBytes.length);
                } else {
                    return getParent().loadClass(name);
                }
            }
        };
        Class modifierClass = myClassLoader.loadClass(className);
        // Class.newInstance needs an accessible no-argument constructor; the cast fails with
        // ClassCastException if the loaded class does not implement IModifier.
        return (IModifier) modifierClass.newInstance();
    }

    /**
     * Writes the source to tmpDirectory/<package path>/<ClassName>.java, turning dots in the
     * package name into directories, and returns that file so it can be compiled and its class
     * file located.
     */
    public static File writeJavaClass(JavaClass javaClass, File tmpDirectory) throws IOException {
        File packageDirectory = new File(tmpDirectory.getAbsolutePath() + File.separator
                + javaClass.getPackageName().replace('.', '/'));
        packageDirectory.mkdirs();
        File classFile = new File(packageDirectory.getAbsolutePath() + File.separator
                + javaClass.getClassName() + ".java");
        // A null encoding makes commons-io use the platform default charset.
        FileUtils.writeStringToFile(classFile, javaClass.getContent(), (String) null);
        return classFile;
    }

    /**
     * Compiles the given sources in one javac run, with tmpDirectory as the working directory. It
     * returns the execution result, whose exit code 0 processModifications treats as success.
     */
    public static Util.ExecutionResult compileClasses(List<File> javaFiles,
            File tmpDirectory, String compileClassPath) throws IOException {
        // The system property tautoko.javac names the compiler; by default javac from the PATH.
        String command = System.getProperty("tautoko.javac", "javac");
        List<String> params = new Vector<String>();
        params.add("-cp");
        // "." resolves to tmpDirectory, the working directory of the javac process, so generated
        // sources also see classes compiled there.
        params.add(compileClassPath + ":.");
        for (File javaFile : javaFiles) {
            params.add(javaFile.getPath());
        }
        String[] paramsArray = params.toArray(new String[params.size()]);
        return Util.runCommand(command, paramsArray, tmpDirectory, logger, TIMEOUT_COMPILE);
    }

    /**
     * Concatenates the instrumented class names of all generators in iteration order, keeping
     * duplicates.
     */
    private List<String> getInstrumentedClasses(Collection<BasicModifierGenerator> generators) {
        List<String> result = new Vector<String>();
        for (BasicModifierGenerator generator : generators) {
            result.addAll(generator.getInstrumentedClassNames());
        }
        return result;
    }

    /**
     * Generates one JavaClass per generator, in the generators' iteration order.
     */
    private List<JavaClass> getJavaClasses(Collection<BasicModifierGenerator> generators) {
        List<JavaClass> result = new Vector<JavaClass>(generators.size());
        for (BasicModifierGenerator generator : generators) {
            result.add(generator.generateClass());
        }
        return result;
    }

    /**
     * True when any name in typeInterfaces equals any specification type as an exact string; a
     * null specification array always gives false.
     */
    private boolean isAppropriateType(String[] specTypes, Collection<String> typeInterfaces) {
        if (specTypes == null) {
            return false;
        }
        for (String typeInterface : typeInterfaces) {
            for (String specType : specTypes) {
                if (typeInterface.equals(specType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the interface names ASMUtilities reads from the class bytes plus the class name
     * itself. On any failure, including an unknown class, only the class name is returned, with a
     * warning, so spec matching can still succeed on the class's own name.
     */
    public static Collection<String> getInterfaces(String className, ClassFileSource source) {
        try {
            ClassFile classFile = source.getClassForName(className);
            Collection<String> result = new Vector<String>(Arrays.asList(ASMUtilities.getInterfaces(classFile
                    .getClassBytes())));
            result.add(className);
            return result;
        } catch (Exception e) {
            logger.warn("Unable to determine interfaces for class " + className, e);
            Vector<String> result = new Vector<String>();
            result.add(className);
            return result;
        }
    }

    /**
     * Builds candidate modifications for every mined type whose name or interfaces appear in the
     * specification. For each model and each public, non-static, non-constructor method, the
     * states to investigate are the model's non-starting states minus the method's originating
     * states and minus its recorded invoked states. Methods without parameters get inserted calls;
     * methods with parameters get suppressed calls. Errors for one state are logged and skipped.
     */
    private List<ModificationInformation> getModifications(
            ClassFileSource source,
            Map<String, Set<TransitiveObjectModel>> minedTypeToModelMap, String[] types) throws IOException {
        List<ModificationInformation> modifications
                = new Vector<ModificationInformation>();
        for (String type : minedTypeToModelMap.keySet()) {
            Collection<String> typeInterfaces = getInterfaces(type, source);
            logger.info("Type interfaces: " + typeInterfaces);
            logger.info("Specification types: " + Arrays.toString(types));
            if (isAppropriateType(types, typeInterfaces)) {
                logger.info("Processing type " + type + ".");
                Set<TransitiveObjectModel> models = minedTypeToModelMap.get(type);
                for (TransitiveObjectModel model : models) {
                    Set<TransitiveObjectState> nonStartingStates
                            = ModelCompleter.getAllNonStartingStates(model);
                    Set<MethodIdentifier> allIdentifiers = ModelCompleter.getAllPublicNonStaticMethods(model.getClassName(), source);
                    Map<MethodIdentifier, Set<TransitiveObjectState>> methodToInvokedStatesMap = ModelCompleter.
                            getMethodToInvokedStatesMap(Collections.singletonList(model));
                    for (MethodIdentifier currentMethod : allIdentifiers) {
                        // Constructors never produce modifications here.
                        if (!currentMethod.isConstructor()) {
                            Set<TransitiveObjectState> statesToInvestigate
                                    = new HashSet<TransitiveObjectState>(nonStartingStates);
                            Set<TransitiveObjectState> originatingStates
                                    = ModelCompleter.getAllOriginatingStates(model, currentMethod);
                            Set<TransitiveObjectState> exercisedStates
                                    = methodToInvokedStatesMap.get(currentMethod);
                            // A method with no recorded states gets an empty set, which is stored
                            // back so later lookups find it.
                            if (exercisedStates == null) {
                                exercisedStates = new HashSet<TransitiveObjectState>();
                                methodToInvokedStatesMap.put(currentMethod, exercisedStates);
                            }
                            // Example: non-starting states {S1, S2, S3}, originating {S1} and
                            // recorded {S2} leave {S3} to investigate.
                            statesToInvestigate.removeAll(originatingStates);
                            statesToInvestigate.removeAll(exercisedStates);
                            if (!statesToInvestigate.isEmpty()) {
                                logger.info("Found " + statesToInvestigate.size()
                                        + " states to investigate for method " + currentMethod);
                                for (TransitiveObjectState stateToInvestigate : statesToInvestigate) {
                                    try {
                                        // A state that has no node in the model graph produces no
                                        // modification.
                                        if (model.getModel().containsNodeForData(stateToInvestigate)) {
                                            // For a method without parameters, ModelCompleter
                                            // inserts a call, and each generator and invocation
                                            // pair it returns becomes its own modification flagged
                                            // as an addition.
                                            if (!currentMethod.hasParameters()) {
                                                List<Pair<BasicModifierGenerator, MethodInvocation>>
                                                insertMethodCallPairs
                                                        = ModelCompleter.insertMethodCall(model, currentMethod,
                                                                        stateToInvestigate,
                                                                        source);
                                                for (Pair<BasicModifierGenerator, MethodInvocation>
                                                        pair : insertMethodCallPairs) {
                                                    ModificationInformation modificationInformation
                                                            = new ModificationInformation(
                                                            Collections.singleton(pair.getV()),
                                                            pair.getU(),
                                                            type);
                                                    modificationInformation.setAdd(true);
                                                    modifications.add(modificationInformation);
                                                }
                                            } else {
                                                // Suppress the calls of the current method on every outgoing edge.
                                                for (GraphNode<TransitiveObjectState, MethodInvocationSet> node
                                                        : model.getModel().getNodes()) {
                                                    List<GraphEdge<TransitiveObjectState, MethodInvocationSet>> edges
                                                            = node.getOutgoingEdges();
                                                    for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge
                                                            : edges) {
                                                        MethodInvocationSet methodInvocationSet
                                                                = graphEdge.getData();
                                                        Set<MethodInvocation> allInvocations
                                                                = methodInvocationSet
                                                                .getAllInvocationsOfMethod(currentMethod);
                                                        // Only edges that carry calls of the method lead to
                                                        // a suppression. The edge's source node state is the
                                                        // single state passed, only the first generator
                                                        // returned is kept, and the modification covers
                                                        // every call of the method on that edge.
                                                        if (allInvocations.size() > 0) {
                                                            List<BasicModifierGenerator> supressMethodCallGenerators
                                                                    = ModelCompleter.supressMethodCalls(model,
                                                                            currentMethod,
                                                                            stateToInvestigate,
                                                                            source,
                                                                            Collections.singleton(node.getData()));
                                                            if (supressMethodCallGenerators != null
                                                                    && supressMethodCallGenerators.size() > 0) {
                                                                ModificationInformation information
                                                                        = new ModificationInformation(
                                                                        allInvocations,
                                                                        supressMethodCallGenerators.get(0),
                                                                        type);
                                                                modifications.add(information);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception processingException) {
                                        // A failure for one state does not stop the remaining
                                        // states, methods or models.
                                        logger.warn("Unable to create modification for state "
                                                + stateToInvestigate, processingException);
                                    }
                                }
                            } else {
                                // Logged once for every method that leaves no states to
                                // investigate.
                                logger.info("Found no error states for model.");
                            }
                        }
                    }
                }
            } else {
                logger.info("Skipping type " + type + " because there is no specification available.");
            }
        }
        return modifications;
    }

    /**
     * Pairs a modifier generator with the traced invocations it changes and the mined type it was
     * built for. Equality and hash code depend only on the JavaClass generated in the constructor,
     * so two instances whose generated classes are equal count as duplicates even when their
     * invocations or types differ.
     */
    public static class ModificationInformation {

        private Set<MethodInvocation> invocations;
        /**
         * Set to true only for inserted calls; suppression modifications keep the default false.
         */
        private boolean isAdd;
        private String type;
        private BasicModifierGenerator modifier;
        private JavaClass javaClass;

        public boolean isAdd() {
            return isAdd;
        }

        public void setAdd(boolean isAdd) {
            this.isAdd = isAdd;
        }

        public ModificationInformation(Set<MethodInvocation> invocations,
                BasicModifierGenerator modifier, String type) {
            this.invocations = invocations;
            this.modifier = modifier;
            this.type = type;
            // generateClass runs once here, and the stored result backs equals, hashCode and
            // toString, so the generator must return a non-null class.
            this.javaClass = modifier.generateClass();
        }

        public String getType() {
            return type;
        }

        public Set<MethodInvocation> getInvocations() {
            return invocations;
        }

        public BasicModifierGenerator getModifier() {
            return modifier;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof ModificationInformation) {
                return ((ModificationInformation) o).javaClass.equals(this.javaClass);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.javaClass.hashCode();
        }

        @Override
        public String toString() {
            // Returns the generated source, which processModifications logs when it processes the
            // modification.
            return javaClass.getContent();
        }
    }

    /**
     * Returns the first invocation, as the set's iterator yields it, from the first edge that has
     * any invocation of the identifier; returns null when no edge has one.
     */
    public static MethodInvocation getMethodInvocation(List<GraphEdge<TransitiveObjectState, MethodInvocationSet>> edges,
            MethodIdentifier identifier) {
        for (GraphEdge<TransitiveObjectState, MethodInvocationSet> graphEdge : edges) {
            MethodInvocationSet invocationSet = graphEdge.getData();
            Set<MethodInvocation> invocations = invocationSet.getAllInvocationsOfMethod(identifier);
            if (invocations.size() > 0) {
                return invocations.iterator().next();
            }
        }
        return null;
    }

    /**
     * Runs the test command with the modified classes listed ahead of the application path. A
     * fresh random token is passed both as the kill.identifier system property and to
     * Util.runCommand, together with the configured timeout.
     */
    public Util.ExecutionResult runModifiedTest(File modifiedClassesDirectory) throws ExecuteException, IOException {
        String killIdentifier = Long.toString(random.nextLong());
        Vector<String> args = new Vector<String>();
        args.add("-cp");
        args.add(modifiedClassesDirectory.getAbsolutePath() + ":" + appClassPath);
        args.add("-Dkill.identifier=" + killIdentifier);
        return Util.runCommand(testCommand, args.toArray(new String[args.size()]), workingDirectory, logger,
                timeout, killIdentifier);
    }

    /**
     * Keeps invocations whose method name and signature equal the identifier's; the owning class
     * is not compared, so a call with the same name and signature on another class also matches.
     */
    public static Set<MethodInvocation>
            getInvocationsWithMatchingNameAndDesc(MethodInvocationSet invocations,
            MethodIdentifier identifier) {
        Set<MethodInvocation> result = new HashSet<MethodInvocation>();
        for (MethodInvocation methodInvocation : invocations) {
            MethodIdentifier invokedIdentifier = methodInvocation.getIdentifier();
            if (invokedIdentifier.getMethodName().equals(identifier.getMethodName())) {
                if (invokedIdentifier.getSignature().equals(identifier.getSignature())) {
                    result.add(methodInvocation);
                }
            }
        }
        return result;
    }

    /**
     * Maps each type named in any specification to that specification's text; when two
     * specifications name the same type, the later one in the list wins.
     */
    private Map<String, String> parseTypesFromSpecs(List<String> specs) throws SAXException, IOException {
        Map<String, String> result = new HashMap<String, String>();
        for (String spec : specs) {
            String[] types = getTypesFromSpec(spec);
            for (String type : types) {
                result.put(type, spec);
            }
        }
        return result;
    }

    /**
     * Collects the id attribute of every graph element and splits it on single spaces. Example:
     * id="java.util.Iterator java.util.ListIterator" yields two types; two adjacent spaces would
     * add an empty string. A graph element without an id makes split throw NullPointerException,
     * which ends parsing.
     */
    private String[] getTypesFromSpec(String spec) throws SAXException, IOException {
        XMLReader parser = XMLReaderFactory.createXMLReader();
        // Turning off external entities stops the parser from fetching documents the specification
        // refers to.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        final List<String> types = new Vector<String>(3);
        parser.setContentHandler(new DefaultHandler() {

            @Override
            public void startElement(String uri, String localName, String qName,
                    Attributes attributes) throws SAXException {
                // localName is compared, so a namespace prefix on the graph element does not stop
                // the match.
                if (localName.equals("graph")) {
                    String id = attributes.getValue("id");
                    String[] typeArray = id.split(" ");
                    for (String type : typeArray) {
                        types.add(type);
                    }
                }
            }
        });
        InputSource inputSource = new InputSource(new StringInputStream(spec));
        parser.parse(inputSource);
        return types.toArray(new String[types.size()]);
    }

    /**
     * Mines models from the serialized trace with the configured heap path length and the single
     * accepted type; readTrace must run before getModels.
     */
    public List<TransitiveObjectModel> mineModels(File traceFile) throws IOException {
        TypeSetDeepTransitiveModelMiner miner = new TypeSetDeepTransitiveModelMiner(traceFile,
                heapPathLength, null, acceptedTypes);
        miner.readTrace(traceFile);
        return miner.getModels();
    }

    /**
     * One parsed stack frame: the class in slash form, the method name and the source line, with
     * -1 when the frame has no line information. Equality and hash code use all three fields, so
     * identical frames collapse in sets.
     */
    private static class Statement {

        private String className;
        private String methodName;
        private int lineNumber;

        public Statement(String className, String methodName, int lineNumber) {
            this.className = className;
            this.methodName = methodName;
            this.lineNumber = lineNumber;
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        @Override
        public String toString() {
            return className + "." + methodName + "@" + lineNumber;
        }

        /**
         * Uses the same three fields as equals, so statements that are equal share a hash code.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((className == null) ? 0 : className.hashCode());
            result = prime * result + lineNumber;
            result = prime * result + ((methodName == null) ? 0 : methodName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Statement other = (Statement) obj;
            if (className == null) {
                if (other.className != null) {
                    return false;
                }
            } else if (!className.equals(other.className)) {
                return false;
            }
            if (lineNumber != other.lineNumber) {
                return false;
            }
            if (methodName == null) {
                if (other.methodName != null) {
                    return false;
                }
            } else if (!methodName.equals(other.methodName)) {
                return false;
            }
            return true;
        }
    }
}
