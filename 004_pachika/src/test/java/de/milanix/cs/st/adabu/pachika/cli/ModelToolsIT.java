/*
 * Compiles the subject, runs subj.Good once in a forked JVM with the tracing agent writing a trace
 * file, finds the id of the single Door it made, and serializes a map stating that enter's one
 * invocation got that door as parameter 0. The static trace, voFile and door are set once in the
 * class setup and are read by every test. The tests feed these files to the command-line tools and
 * check what they write or print. Each call to mineHeapPathModels rewrites the same models.ser in
 * the shared folder.
 */
package de.milanix.cs.st.adabu.pachika.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.heappath.ParameterAccess;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.pachika.Subject;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.adabu.util.miners.TypeSetMiner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Opcodes;

/**
 * The model tools on a trace of subj.Good made by the tracing agent of 001_de.
 */
public class ModelToolsIT {

	/**
	 * The key under which used.vo is written and the mined models are looked up, so both sides
	 * must use an equal identifier.
	 */
	private static final MethodIdentifier ENTER = new MethodIdentifier("subj/Main", "enter", "(Lsubj/Door;)V",
	        Opcodes.ACC_STATIC);

	/**
	 * A class rule, so the folder already exists in the static setup and lives across all tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File trace;
	private static File voFile;
	/**
	 * The object id the tracer gave the Door; it goes into heap paths and into -objectIds.
	 */
	private static int door;

	@BeforeClass
	public static void traceSubject() throws Exception {
		File classes = Subject.compile(tmp.getRoot());
		trace = new File(tmp.getRoot(), "trace.out");
		// The trailing slash matters because jar names are appended to it directly.
		String lib = System.getProperty("tracer.lib") + "/";
		StringBuilder bootClassPath = new StringBuilder("-Xbootclasspath/a:");
		for (String jar : new String[] { "adabu-tracer-0.5", "adabu-core-0.5", "commons-collections-3.2.1", "asm-3.1",
		        "asm-tree-3.1", "asm-commons-3.1", "asm-util-3.1" }) {
			// Every jar gets a ':' after it, so the option ends with a trailing ':'.
			bootClassPath.append(lib).append(jar).append(".jar:");
		}
		String out = Subject.run(tmp.getRoot(), Subject.java(), bootClassPath.toString(), "-javaagent:" + lib
		        + "adabu-tracer-0.5.jar", "-Dadabu.resultfilename=" + trace, "-cp", classes.getPath(), "subj.Good");
		// The output merges stdout and stderr, so this also requires the agent to print nothing.
		assertEquals("passed\nexit 0", out);
		TypeSetMiner types = new TypeSetMiner(trace);
		// getTypeSet is read only after readTrace has filled it.
		types.readTrace();
		Set<Integer> doors = types.getTypeSet().get("subj/Door");
		// Exactly one Door, so the iterator's first id is the only one.
		assertEquals(1, doors.size());
		door = doors.iterator().next();

		// the objects enter used: its one invocation got the door as parameter 0
		HashMap<HeapPath, Value> invocation = new HashMap<HeapPath, Value>();
		invocation.put(new HeapPath(new ParameterAccess(null, ENTER, 0, door)), new Value(door, "Lsubj/Door;"));
		HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> used = new HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>();
		// Invocation index 0 is this single map, matching the get(0) lookups later.
		used.put(ENTER, new Vector<HashMap<HeapPath, Value>>(Collections.singleton(invocation)));
		voFile = new File(tmp.getRoot(), "used.vo");
		new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>>().write(used, voFile);
	}

	private interface Main {
		void run() throws Exception;
	}

	/**
	 * System.out is restored in finally, so a tool that throws does not leave later output
	 * captured.
	 */
	private static String stdout(Main main) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	private static File mineHeapPathModels() throws Exception {
		final File models = new File(tmp.getRoot(), "models.ser");
		HeapPathModelMiner.main(new String[] { "-traceFile", trace.getPath(), "-voFile", voFile.getPath(),
		        "-outputFile", models.getPath() });
		return models;
	}

	@Test
	public void heapPathModelMinerWritesTheModelOfEachUsedObject() throws Exception {
		HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>> models = new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>>()
		        .read(mineHeapPathModels());
		assertEquals(1, models.get(ENTER).size());
		// The lookup works only because a freshly built HeapPath with the same parameter and
		// object id equals the mined key.
		TransitiveObjectModel model = models.get(ENTER).get(0).get(new HeapPath(new ParameterAccess(null, ENTER, 0, door)));
		assertEquals(Integer.valueOf(door), model.getObjectId());
		// states: before the constructor, unlocked, open; <init>, unlock, open, pass
		assertEquals(3, model.getModel().getNumberOfNodes());
		assertEquals(4, model.getModel().getNumberOfEdges());
	}

	@Test
	public void modelFileDisplayerPrintsTheModels() throws Exception {
		final File models = mineHeapPathModels();
		String out = stdout(new Main() {
			public void run() throws Exception {
				ModelFileDisplayer.main(new String[] { "-modelFile", models.getPath() });
			}
		});
		assertEquals("============\nModels for method " + ENTER + ": \nInvocation #0:\n"
		        + "Model for heap access path \"par(0)\":\nObject of class subj/Door\nNodes: 3 Edges: 4\n============\n", out);
	}

	@Test
	public void objectSetDeepModelMinerPrintsTheModels() throws Exception {
		String out = stdout(new Main() {
			public void run() throws Exception {
				ObjectSetDeepModelMiner.main(new String[] { "-traceFile", trace.getPath(), "-objectIds", "" + door,
				        "-verbose", "-abstract" });
			}
		});
		// the abstraction keeps of the state only zero / positive
		assertTrue(out, out.startsWith("Model for type subj/Door\n"));
		// Worked trace: the raw states 0, 1, 2 abstract to zero, positive, positive, so unlock
		// leads from 0 to 1 while open and pass both stay in 1 and share one self-loop label.
		assertTrue(out, out.contains("0 -> 1 [label=\"unlock\"];\n\t1 -> 1 [label=\"open, pass\"];\n"));
		assertTrue(out, out.contains("1 [label=\"[state=(I=positive)]\"];"));
	}
}
