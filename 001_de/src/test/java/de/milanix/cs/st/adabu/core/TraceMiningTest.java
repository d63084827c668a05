/*
 * Checks the trace readers, miners and abstractions against a trace file that the real Tracer
 * writes. The @BeforeClass method forks a JVM that runs Driver, which sets the Tracer's mappers
 * and replays the Tracer calls an instrumented run of a small counter class would make, for two
 * counter objects. Every test reads the one static trace file produced there, so the file must
 * exist before any test runs. The tests compare decoded events as text, the per-type object sets,
 * the call model mined for the first counter, that model after an abstraction chain, and its
 * serialized round trip.
 */
package de.milanix.cs.st.adabu.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.core.deep.miner.ObjectSetDeepTransitiveModelMiner;
import de.milanix.cs.st.adabu.core.heappath.FieldAccess;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.abstraction.MissingFieldsAdder;
import de.milanix.cs.st.adabu.trans.abstraction.NeverChangingFieldsRemover;
import de.milanix.cs.st.adabu.trans.abstraction.OldAdabuStateAbstracter;
import de.milanix.cs.st.adabu.trans.miner.ObjectSetTransitiveModelMiner;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.ObjectIdMapper;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.adabu.util.miners.TypeSetMiner;
import de.milanix.cs.st.adabu.tracer.TracerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads and mines a trace that the real Tracer writes in a forked JVM for a small class: demo/Counter
 * with an int field count, a constructor setting it to 0, increment() and get().
 */
public class TraceMiningTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File trace;

	/**
	 * Method identifier strings in the form MethodIdentifier.toString gives. Driver adds them in
	 * this order, and its Tracer calls use the resulting ids 0 (main), 1 (constructor), 2
	 * (increment) and 3 (get).
	 */
	private static final String MAIN = "demo/Counter.main([Ljava/lang/String;)V#9";
	private static final String INIT = "demo/Counter.<init>()V#1";
	private static final String INCREMENT = "demo/Counter.increment()V#1";
	private static final String GET = "demo/Counter.get()I#1";
	/**
	 * Field identifier string in the form FieldIdentifier.toString gives. It is the only field
	 * added, and every fieldRead and fieldWritten call in Driver passes field id 0 for it.
	 */
	private static final String COUNT = "demo/Counter%count%I%false";

	/** The thread gets id 0, the two counters 1 and 2. */
	private static final int FIRST = 1, SECOND = 2;

	/**
	 * Runs in the forked JVM and makes the Tracer calls of an instrumented run of
	 * <pre>
	 * Counter first = new Counter(); first.increment(); first.increment(); first.get();
	 * Counter second = new Counter(); second.increment(); // throws IllegalStateException
	 * </pre>
	 */
	public static class Driver {
		/**
		 * Replays the events of the run described above in the order they are written to the
		 * trace. The ids used here must match the order in which the mappers are filled.
		 */
		public static void main(String[] args) {
			ObjectIdMapper<String> methods = new ObjectIdMapper<String>();
			for (String method : new String[] { MAIN, INIT, INCREMENT, GET }) {
				methods.add(method);
			}
			ObjectIdMapper<String> fields = new ObjectIdMapper<String>();
			fields.add(COUNT);
			// The mappers are set before the first event, as the agent's premain does, because
			// each Tracer call resolves its ids through them.
			java.lang.adabu.Tracer.classNameToIdMapper = new ObjectIdMapper<String>();
			java.lang.adabu.Tracer.methodNameToIdMapper = methods;
			java.lang.adabu.Tracer.fieldNameToIdMapper = fields;

			java.lang.adabu.Tracer.staticMethodStarted(0);
			Object first = construct(10);
			increment(first, 0, 20);
			increment(first, 1, 21);
			// The get call at site 22 reads count 2 on the first counter and returns 2.
			java.lang.adabu.Tracer.traceCallSite(22);
			java.lang.adabu.Tracer.dynamicMethodStarted(3, first);
			java.lang.adabu.Tracer.parameterPassed(0, first);
			java.lang.adabu.Tracer.fieldRead(first, 2, 0, false);
			java.lang.adabu.Tracer.functionReturned(2);
			java.lang.adabu.Tracer.dynamicMethodEnded(3);
			Object second = construct(30);
			// The second counter's increment reads 0 and then ends exceptionally. It writes no
			// field and returns nothing, so the expected text has no write or return line for it.
			java.lang.adabu.Tracer.traceCallSite(32);
			java.lang.adabu.Tracer.dynamicMethodStarted(2, second);
			java.lang.adabu.Tracer.parameterPassed(0, second);
			java.lang.adabu.Tracer.fieldRead(second, 0, 0, false);
			java.lang.adabu.Tracer.exDynamicMethodEnd(2, new IllegalStateException());
			// Main itself returns void and ends with method id 0.
			java.lang.adabu.Tracer.functionReturned();
			java.lang.adabu.Tracer.staticMethodEnded(0);
		}

		/**
		 * The NEW site is the given number and the constructor's call site is one more, so site 10
		 * gives "new … site 10" followed by "start <init> … site 11". A plain Object stands for
		 * the counter, and its type is passed only as the string "demo/Counter".
		 */
		private static Object construct(int site) {
			Object counter = new Object();
			java.lang.adabu.Tracer.objectCreated("demo/Counter", site);
			java.lang.adabu.Tracer.traceCallSite(site + 1);
			java.lang.adabu.Tracer.constructorStarted(1, "demo/Counter");
			java.lang.adabu.Tracer.objectInitialized(counter, "demo/Counter", site);
			java.lang.adabu.Tracer.parameterPassed(0, counter);
			java.lang.adabu.Tracer.fieldWritten(counter, 0, 0, false);
			java.lang.adabu.Tracer.functionReturned();
			java.lang.adabu.Tracer.dynamicMethodEnded(1);
			return counter;
		}

		/**
		 * The count argument is the value read before the call, and count + 1 is the value
		 * written. For example, 0 becomes 1 at site 20 and 1 becomes 2 at site 21.
		 */
		private static void increment(Object counter, int count, int site) {
			java.lang.adabu.Tracer.traceCallSite(site);
			java.lang.adabu.Tracer.dynamicMethodStarted(2, counter);
			java.lang.adabu.Tracer.parameterPassed(0, counter);
			java.lang.adabu.Tracer.fieldRead(counter, count, 0, false);
			java.lang.adabu.Tracer.fieldWritten(counter, count + 1, 0, false);
			java.lang.adabu.Tracer.functionReturned();
			java.lang.adabu.Tracer.dynamicMethodEnded(2);
		}
	}

	/**
	 * Runs Driver in a separate JVM with the Tracer and ObjectIdMapper appended to the boot class
	 * path, since classes in a java.lang package can only come from the boot loader. The trace
	 * path is passed as adabu.resultfilename.
	 */
	@BeforeClass
	public static void traceCounterRun() throws Exception {
		trace = new File(folder.getRoot(), "trace.out");
		File output = new File(folder.getRoot(), "output.txt");
		String bootPath = TracerTest.location("java/lang/adabu/Tracer.class") + File.pathSeparator
				+ TracerTest.location("de/milanix/cs/st/adabu/util/ObjectIdMapper.class");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Xbootclasspath/a:" + bootPath, "-Dadabu.resultfilename=" + trace.getPath(),
				"-cp", TracerTest.location(Driver.class.getName().replace('.', '/') + ".class"), Driver.class.getName())
				.redirectErrorStream(true).redirectOutput(output).start();
		// A hung child is killed after 60 seconds. Its merged stdout and stderr log is put into
		// the failure messages.
		boolean finished = process.waitFor(60, TimeUnit.SECONDS);
		if (!finished) {
			process.destroyForcibly();
		}
		String log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue("traced JVM hangs: " + log, finished);
		assertEquals(log, 0, process.exitValue());
	}

	/**
	 * Turns each decoded event into one line. The overrides of start and end call super first, so
	 * that getActiveMethod and the method stack reflect the reader's own bookkeeping when the line
	 * is built.
	 */
	@Test
	public void readerDecodesTheTrace() throws Exception {
		final StringBuilder events = new StringBuilder();
		new AbstractTraceFileReader(trace) {
			@Override
			protected void handleMethodStartEvent(Integer threadId, MethodIdentifier identifier, int thisObjectId) {
				super.handleMethodStartEvent(threadId, identifier, thisObjectId);
				events.append("start " + identifier.getMethodName() + " " + thisObjectId + " site " + getActiveMethod(threadId).getCallSiteId() + "\n");
			}

			@Override
			protected void handleMethodEndEvent(Integer threadId, MethodIdentifier identifier, String exceptionClass) {
				super.handleMethodEndEvent(threadId, identifier, exceptionClass);
				// Depth is the size of the thread's method stack after the end was handled. It is
				// 1 for calls made inside main and 0 once main has ended.
				events.append("end " + identifier.getMethodName() + " " + exceptionClass + " depth " + getOrCreateMethodStackForThread(threadId).size() + "\n");
			}

			@Override
			protected void handleObjectCreatedEvent(Integer threadId, Integer newObjectId, String className, int newSiteId) {
				events.append("new " + className + " " + newObjectId + " site " + newSiteId + "\n");
			}

			@Override
			protected void handleObjectParameterPassedEvent(Integer threadId, int parameterId, int value) {
				events.append("par " + parameterId + " " + value + "\n");
			}

			@Override
			protected void handleFieldReadIntEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, int value) {
				events.append("read " + targetObjectId + "." + identifier.getFieldName() + " " + value + "\n");
			}

			@Override
			protected void handleFieldWriteIntEvent(Integer threadId, Integer targetObjectId, FieldIdentifier identifier, int value) {
				events.append("write " + targetObjectId + "." + identifier.getFieldName() + " " + value + "\n");
			}

			@Override
			protected void handleIntegerReturnedEvent(Integer threadId, int returnedValue) {
				events.append("return " + returnedValue + "\n");
			}

			@Override
			protected void handleVoidReturnedEvent(Integer threadId) {
				events.append("return\n");
			}
		}.readTrace();
		// The failing call has no write and no return line. Its end carries the exception's class
		// name instead of null.
		String failingIncrement = "start increment 2 site 32\npar 0 2\nread 2.count 0\nend increment java.lang.IllegalStateException depth 1\n";
		// Main is static, and the expected text shows it with this-id -2 and site -1.
		assertEquals("start main -2 site -1\n" + construction(FIRST, 10) + increment(0, 20) + increment(1, 21)
				+ "start get 1 site 22\npar 0 1\nread 1.count 2\nreturn 2\nend get null depth 1\n" + construction(SECOND, 30)
				+ failingIncrement + "return\nend main null depth 0\n", events.toString());
	}

	/**
	 * Expected lines for constructing the counter with the given object id at the given NEW site.
	 * The constructor writes count 0 and returns void.
	 */
	private static String construction(int id, int site) {
		return "new demo/Counter " + id + " site " + site + "\nstart <init> " + id + " site " + (site + 1) + "\npar 0 " + id
				+ "\nwrite " + id + ".count 0\nreturn\nend <init> null depth 1\n";
	}

	/**
	 * Expected lines for one increment. The target is object 1 throughout, because only the first
	 * counter is incremented through this helper.
	 */
	private static String increment(int count, int site) {
		return "start increment 1 site " + site + "\npar 0 1\nread 1.count " + count + "\nwrite 1.count " + (count + 1)
				+ "\nreturn\nend increment null depth 1\n";
	}

	/**
	 * Both counters are of the one type, so the map has a single key with ids 1 and 2.
	 */
	@Test
	public void typeSetMinerCountsObjectsPerType() throws Exception {
		TypeSetMiner miner = new TypeSetMiner(trace);
		miner.readTrace();
		assertEquals(Collections.singletonMap("demo/Counter", new HashSet<Integer>(Arrays.asList(FIRST, SECOND))), miner.getTypeSet());
	}

	/**
	 * Every state belongs to object FIRST. A null count gives a state with no field value, which
	 * is the state before the constructor ran.
	 */
	private static TransitiveObjectState state(Object count, String type) {
		TransitiveObjectState result = new TransitiveObjectState(FIRST);
		if (count != null) {
			result.setFieldValue(new HeapPath(new FieldAccess(null, FIRST, FieldIdentifier.parseIdentifierFromString(COUNT), false)),
					new Value(count, type));
		}
		return result;
	}

	/**
	 * Adds one transition per given method between the same pair of states.
	 */
	private static void transition(TransitiveObjectModel model, TransitiveObjectState from, TransitiveObjectState to, String... methods) {
		for (String method : methods) {
			model.addTransition(from, to, new MethodInvocation(MethodIdentifier.parseFromIdentifier(method), null, null, null));
		}
	}

	/**
	 * Mines only object FIRST and requires exactly one model, so the second counter's failing call
	 * never appears in it.
	 */
	private static TransitiveObjectModel mineFirstCounter() throws Exception {
		ObjectSetDeepTransitiveModelMiner miner = new ObjectSetDeepTransitiveModelMiner(trace, 2, Collections.singleton(FIRST));
		miner.readTrace();
		List<TransitiveObjectModel> models = miner.getModels();
		assertEquals(1, models.size());
		return models.get(0);
	}

	/**
	 * Concrete chain: the constructor leads from the empty state to 0, the two increments lead to
	 * 1 and then 2, and get loops on 2.
	 */
	@Test
	public void deepMinerBuildsModelOfCalls() throws Exception {
		TransitiveObjectModel expected = new TransitiveObjectModel("demo/Counter", FIRST);
		transition(expected, state(null, null), state(0, "I"), INIT);
		transition(expected, state(0, "I"), state(1, "I"), INCREMENT);
		transition(expected, state(1, "I"), state(2, "I"), INCREMENT);
		transition(expected, state(2, "I"), state(2, "I"), GET);
		TransitiveObjectModel model = mineFirstCounter();
		assertEquals(expected, model);

		// the same states and calls when mined with the transitive miner the heap-path tool uses
		ObjectSetTransitiveModelMiner transitiveMiner = new ObjectSetTransitiveModelMiner(trace, 2, Collections.singleton(FIRST));
		transitiveMiner.readTrace();
		assertEquals(Collections.singletonList(expected), transitiveMiner.getModels());
	}

	/**
	 * After the chain, 0 becomes "zero" and 1 and 2 become "positive". The increment from 1 to 2
	 * and the get therefore both loop on "positive". The constructor becomes a loop on "zero", so
	 * the empty start state must end up valued "zero" too.
	 */
	@Test
	public void abstractionChainMergesStates() throws Exception {
		TransitiveObjectModel model = mineFirstCounter();
		model = new MissingFieldsAdder(model).createAbstractModel();
		model = new NeverChangingFieldsRemover(model).createAbstractModel();
		model = new OldAdabuStateAbstracter(model).createAbstractModel();
		TransitiveObjectModel expected = new TransitiveObjectModel("demo/Counter", FIRST);
		transition(expected, state("zero", "I"), state("zero", "I"), INIT);
		transition(expected, state("zero", "I"), state("positive", "I"), INCREMENT);
		transition(expected, state("positive", "I"), state("positive", "I"), INCREMENT, GET);
		assertEquals(expected, model);
		// abstract values stay as they are
		assertEquals(expected, new OldAdabuStateAbstracter(model).createAbstractModel());
	}

	/**
	 * Writing the mined model to a file and reading it back must give an equal model.
	 */
	@Test
	public void savedModelReadsBackEqual() throws Exception {
		TransitiveObjectModel model = mineFirstCounter();
		File file = new File(folder.getRoot(), "model.ser");
		new ObjectReaderWriter<TransitiveObjectModel>().write(model, file);
		assertEquals(model, new ObjectReaderWriter<TransitiveObjectModel>().read(file));
	}
}
