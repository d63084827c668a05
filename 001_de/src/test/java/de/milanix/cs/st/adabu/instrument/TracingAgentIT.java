/*
 * Compiles small driver programs into a temporary classes folder once, then runs each in a child
 * JVM with the tracer jars on the boot class path and loaded as a Java agent, and reads the trace
 * file back. Each test first compares the traced program's output with an untraced run or a fixed
 * string. It then checks the trace either through the miners (a type set, then transitive object
 * models) or through anonymous AbstractTraceFileReader subclasses that collect events in order.
 * compilePrograms must run before any test, since run puts the shared classes folder on the class
 * path.
 */
package de.milanix.cs.st.adabu.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.core.AbstractTraceFileReader;
import de.milanix.cs.st.adabu.core.deep.miner.ObjectSetDeepTransitiveModelMiner;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.asm.ASMTreeUtilities;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.miners.TypeSetMiner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Runs programs under the packaged agent (target/lib, built in the package phase) and reads the
 * traces back.
 */
public class TracingAgentIT {

	/**
	 * Jars of the packaged build that the traced JVM needs; run asserts each one exists first, so
	 * a missing package step fails with the jar's path instead of a JVM start error.
	 */
	private static final File LIB = new File("target/lib");
	/**
	 * Internal name of the protocol class, used both to find its source in a sibling module and as
	 * the key into the type set mined from a trace.
	 */
	private static final String PROTOCOL = "de/milanix/cs/st/tautoko/examples/MyProtocol";

	/**
	 * A class rule, so the classes from compilePrograms and every trace file share one folder that
	 * lives for the whole class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Output folder of compile and class path of every run; set once in compilePrograms.
	 */
	private static File classes;

	@BeforeClass
	public static void compilePrograms() throws Exception {
		classes = tmp.newFolder("classes");
		final File sources = new File("src/test/resources/programs/driver");
		// Greeter is compiled first and alone for release 11; the later release 8 compile of
		// Driver finds it because compile also puts classes on the class path.
		compile("11", new File(sources, "Greeter.java"));
		// The protocol source is taken from a sibling module by a path relative to the working
		// directory, so the test must run from this module's folder.
		compile("8", new File("../006_tautoko/src/main/java/" + PROTOCOL + ".java"), new File(
				sources, "Driver.java"), new File(sources, "Sorter.java"), new File(sources,
				"Chain.java"), new File(sources, "Kennel.java"));
	}

	/**
	 * Runs the system compiler in-process with the default streams; because classes is both output
	 * and class path, each call sees the classes of earlier calls, and any non-zero result fails
	 * the test.
	 */
	private static void compile(final String release, final File... sources) {
		final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		final List<String> args = new ArrayList<String>(Arrays.asList("--release", release,
				"-d", classes.getPath(), "-cp", classes.getPath()));
		for (final File source : sources) {
			args.add(source.getPath());
		}
		assertEquals(0, compiler.run(null, null, null, args.toArray(new String[0])));
	}

	/**
	 * Runs main of the class, traced into trace unless trace is null, and returns its output.
	 */
	private static String run(final String mainClass, final File trace, final String... properties)
			throws Exception {
		final List<String> command = new ArrayList<String>();
		// Starts the same Java installation that runs the tests, so traced and untraced runs share
		// one runtime.
		command.add(System.getProperty("java.home") + "/bin/java");
		if (trace != null) {
			// as ModelCompleter.traceTests starts the traced JVM
			final StringBuilder bootClassPath = new StringBuilder("-Xbootclasspath/a:");
			// Each name gets a .jar suffix inside LIB and is checked before it is appended; the
			// built string ends with a trailing path separator.
			for (final String jar : new String[] { "adabu-tracer-0.5", "adabu-core-0.5",
					"commons-collections-3.2.1", "asm-tree-3.1", "asm-3.1", "asm-commons-3.1",
					"asm-util-3.1" }) {
				final File file = new File(LIB, jar + ".jar");
				assertTrue(file + " missing", file.isFile());
				bootClassPath.append(file.getAbsolutePath()).append(File.pathSeparator);
			}
			command.add(bootClassPath.toString());
			command.add("-javaagent:" + new File(LIB, "adabu-tracer-0.5.jar").getAbsolutePath());
			// The agent writes the trace to this absolute path; the extra properties follow and
			// are added only for traced runs.
			command.add("-Dadabu.resultfilename=" + trace.getAbsolutePath());
			command.addAll(Arrays.asList(properties));
		}
		// Class path and main class come after all JVM options.
		command.addAll(Arrays.asList("-cp", classes.getPath(), mainClass));
		// Merging the error stream into the output lets one loop drain the child so it cannot
		// stall on a full pipe, and error text ends up in the returned string.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final InputStream in = process.getInputStream();
		final byte[] buffer = new byte[4096];
		// Reads until end of stream, which arrives when the child closes its output; only then
		// does the timed wait start.
		for (int n; (n = in.read(buffer)) != -1;) {
			output.write(buffer, 0, n);
		}
		assertTrue("timeout", process.waitFor(60, TimeUnit.SECONDS));
		// The captured output is the assertion message, so a non-zero exit shows what the child
		// printed.
		assertEquals(output.toString(), 0, process.exitValue());
		return output.toString();
	}

	/**
	 * Traces Driver, mines the single protocol object into its transition model, and checks both
	 * the transitions and that each invocation's call site id resolves to the matching call
	 * instruction in Driver.main.
	 */
	@Test
	public void tracesMyProtocolIntoItsModel() throws Exception {
		final File trace = tmp.newFile("protocol.trace");
		final String output = run("driver.Driver", trace);
		// The untraced run is the reference: tracing must not change what the program prints.
		assertEquals(run("driver.Driver", null), output);

		final TypeSetMiner typeSetMiner = new TypeSetMiner(trace);
		typeSetMiner.readTrace();
		// The type set maps a class name to the ids of its objects seen in the trace; exactly one
		// protocol object is expected.
		final Set<Integer> ids = typeSetMiner.getTypeSet().get(PROTOCOL);
		assertEquals(1, ids.size());
		final ObjectSetDeepTransitiveModelMiner miner = new ObjectSetDeepTransitiveModelMiner(
				trace, 1, ids);
		miner.readTrace();
		assertEquals(1, miner.getModels().size());
		final TransitiveObjectModel model = miner.getModels().get(0);

		// Driver.main is read from the compiled class file so call site ids from the trace can be
		// mapped back to its invoke instructions.
		final MethodNode main = ASMTreeUtilities.getMethod(ASMTreeUtilities
				.getClassNode(Files.readAllBytes(new File(classes, "driver/Driver.class")
						.toPath())), "main", "([Ljava/lang/String;)V");
		// Each invocation becomes "start method end", with ! after the name when it raised; a
		// sorted set makes the check independent of edge order and merges duplicates.
		final Set<String> transitions = new TreeSet<String>();
		for (final GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : model.getModel()
				.getEdges()) {
			for (final MethodInvocation invocation : edge.getData()) {
				final MethodIdentifier method = invocation.getIdentifier();
				transitions.add(state(edge.getStartNode().getData()) + " " + method.getMethodName()
						+ (invocation.exceptionRaised() ? "!" : "") + " "
						+ state(edge.getEndNode().getData()));
				// the call site id names the call in Driver.main that made this invocation
				final MethodInsnNode call = ASMTreeUtilities.getCallSiteInstruction(
						main.instructions, invocation.getCallSiteId());
				// A null instruction means the call site id matched no call in main; the message
				// names the traced method.
				assertNotNull(method.toString(), call);
				assertEquals(method.getClassName() + "." + method.getMethodName()
						+ method.getSignature(), call.owner + "." + call.name + call.desc);
			}
		}
		// The constructor moves from no state field (-) to 1, connect, authenticate and quit cycle
		// 1 to 2 to 3 and back to 1, and the second authenticate after quit raises and stays in 1.
		assertEquals(new TreeSet<String>(Arrays.asList("- <init> 1", "1 connect 2",
				"2 authenticate 3", "3 quit 1", "1 authenticate! 1")), transitions);
	}

	/**
	 * @return the value of the state field, - if it has none
	 */
	private static String state(final TransitiveObjectState state) {
		// The first path whose accessed field is named state wins, and String.valueOf turns its
		// value's data into text, e.g. 2 becomes "2".
		for (final HeapPath path : state.getFieldValues().keySet()) {
			if (path.getAccessedField().getFieldName().equals("state")) {
				return String.valueOf(state.getFieldValue(path).getData());
			}
		}
		// A state without such a field, as before the constructor ran, prints as -, which is the
		// start of the <init> transition.
		return "-";
	}

	/**
	 * Collects the classes whose methods started in a trace.
	 */
	private static Set<String> tracedClasses(final File trace) throws Exception {
		// Collects the class of each started method into a sorted set.
		final Set<String> result = new TreeSet<String>();
		new AbstractTraceFileReader(trace) {
			@Override
			protected void handleMethodStartEvent(final Integer threadId,
					final MethodIdentifier identifier, final int thisObjectId) {
				// The base method pushes the frame; without it later method ends would find no
				// active method and be skipped.
				super.handleMethodStartEvent(threadId, identifier, thisObjectId);
				result.add(identifier.getClassName());
			}
		}.readTrace();
		return result;
	}

	/**
	 * The exclusion pattern covers class loaders, java/lang and the project's own package prefix,
	 * so the driver is the only class left to trace.
	 */
	@Test
	public void skipsExcludedAndUnreadableClasses() throws Exception {
		final File trace = tmp.newFile("excluded.trace");
		final String output = run("driver.Driver", trace,
				"-Dadabu.exclusionpattern=.*ClassLoader.*|java/lang/.*|de/milanix/.*");
		assertEquals(run("driver.Driver", null), output);
		// MyProtocol is excluded; Greeter (Java 11) and Sorter (a static interface method call)
		// pass through unchanged
		assertEquals(new TreeSet<String>(Arrays.asList("driver/Driver")), tracedClasses(trace));
	}

	@Test
	public void keepsObjectIdsThroughConstructorChains() throws Exception {
		final File trace = tmp.newFile("chain.trace");
		final String output = run("driver.Chain", trace);
		// 10 is the one set cell 7 plus the weight 3.0 cast to long.
		assertEquals("10 first ok\n", output);
		final List<String> events = new ArrayList<String>();
		new AbstractTraceFileReader(trace) {
			@Override
			protected void handleObjectCreatedEvent(final Integer threadId,
					final Integer newObjectId, final String className, final int newSiteId) {
				// Filtering on the driver/ prefix keeps creations of library objects out of the
				// list.
				if (className.startsWith("driver/")) {
					events.add("new " + className + " " + newObjectId);
				}
			}

			@Override
			protected void handleMethodStartEvent(final Integer threadId,
					final MethodIdentifier identifier, final int thisObjectId) {
				super.handleMethodStartEvent(threadId, identifier, thisObjectId);
				// Object's constructor is left out, so only the driver constructors of the chain
				// appear.
				if (identifier.isConstructor() && !identifier.getClassName().equals("java/lang/Object")) {
					events.add(identifier.getClassName() + identifier.getSignature() + " " + thisObjectId);
				}
			}

			@Override
			protected void handleObjectParameterPassedEvent(final Integer threadId,
					final int parameterId, final int value) {
				// Parameter 0 of a constructor is its this; getActiveMethod finds the constructor
				// only because the start handler above calls super.
				if (getActiveMethod(threadId).getIdentifier().isConstructor() && parameterId == 0) {
					events.add("this " + value);
				}
			}

			@Override
			protected void handleFieldWriteDoubleEvent(final Integer threadId,
					final Integer targetObjectId, final FieldIdentifier identifier,
					final double value) {
				// Base writes weight = 2 * 1.5 = 3.0, the value Box() passes down through
				// Box(int).
				events.add(identifier.getFieldName() + " " + targetObjectId + " " + value);
			}

			@Override
			protected void handleArrayCreatedEvent(final Integer threadId, final int newArrayId,
					final String typeDesc) {
				events.add(typeDesc);
			}

			@Override
			protected void handleLongReturnedEvent(final Integer threadId, final long returnedValue) {
				events.add("return " + returnedValue);
			}
		}.readTrace();
		// the id claimed at new is the this of every constructor in the chain
		final String box = events.get(0).substring("new driver/Chain$Box ".length());
		// Box(), Box(int) and Base(double) all start with the id claimed at new, weight is written
		// as 3.0 on that id, then a String array, the two-level int array and its two rows (n = 2)
		// are created, sum returns 10, and the char array of main comes last.
		assertEquals(Arrays.asList("new driver/Chain$Box " + box, "driver/Chain$Box()V " + box,
				"driver/Chain$Box(I)V " + box, "driver/Chain$Base(D)V " + box, "this " + box,
				"weight " + box + " 3.0", "this " + box, "[Ljava/lang/String;", "[[I", "[I",
				"[I", "this " + box, "return 10", "[C"), events);
	}

	/**
	 * Mines the objects of a type in a trace of driver.Kennel.
	 */
	private static List<TransitiveObjectModel> mineKennel(final String type) throws Exception {
		// Each call runs Kennel again into a fresh temporary file, so every test mines its own
		// trace.
		final File trace = tmp.newFile();
		run("driver.Kennel", trace);
		final TypeSetMiner typeSetMiner = new TypeSetMiner(trace);
		typeSetMiner.readTrace();
		final ObjectSetDeepTransitiveModelMiner miner = new ObjectSetDeepTransitiveModelMiner(
				trace, 2, typeSetMiner.getTypeSet().get(type));
		miner.readTrace();
		return miner.getModels();
	}

	/**
	 * The kennel's state includes its dogs and visits arrays, so every get, which raises a visit
	 * counter, must lead to a different state.
	 */
	@Test
	public void keepsTheStateOfEveryReferencedObject() throws Exception {
		// the kennel references dogs, an array holding further objects, and visits
		final TransitiveObjectModel model = mineKennel("driver/Kennel").get(0);
		int gets = 0;
		for (final GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : model.getModel()
				.getEdges()) {
			// Only the first invocation on each edge is checked for the name get.
			if (edge.getData().iterator().next().getIdentifier().getMethodName().equals("get")) {
				gets++;
				// each get counts a visit
				assertFalse(edge.getStartNode().getData().equals(edge.getEndNode().getData()));
			}
		}
		// main calls get three times, moving visits from [0, 0] to [1, 0], [1, 1] and [2, 1], so
		// the three get edges start from three different states.
		assertEquals(3, gets);
	}

	@Test
	public void recordsChangesToObjectsOtherThanTheReceiver() throws Exception {
		// Kennel.feed writes a field of one of its dogs, and so does a dog the reader no longer
		// keeps, in share
		final Set<String> calls = new TreeSet<String>();
		for (final TransitiveObjectModel model : mineKennel("driver/Kennel$Dog")) {
			for (final GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : model
					.getModel().getEdges()) {
				for (final MethodInvocation invocation : edge.getData()) {
					calls.add(invocation.getIdentifier().getMethodName());
				}
			}
		}
		// The sorted set ignores which dog and how often; only the method names count.
		assertEquals(new TreeSet<String>(Arrays.asList("<init>", "feed", "share")), calls);
	}

	/**
	 * Nested constructions of one class must stay apart: each of the four Node objects yields its
	 * own model.
	 */
	@Test
	public void reportsEachNestedCreationOfOneClass() throws Exception {
		// new Node(1, new Node(2, new Node(3, null))) and new Node(10, null)
		assertEquals(4, mineKennel("driver/Kennel$Node").size());
	}
}
