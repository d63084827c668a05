/*
 * Traces the example's test suite once before any test runs, keeping the serialized trace in a
 * class-wide temporary folder. Each test then calls a command-line tool's main method and checks
 * what it printed or the file it wrote. The first two tests read the shared trace, so they depend
 * on traceExample having succeeded. Chained tools pass data through files: the miner writes
 * models, the converter and serializer produce GraphML, and the dot converter and table generator
 * read it.
 */
package de.milanix.cs.st.tautoko.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.ibugs.util.Util;
import de.milanix.cs.st.tautoko.ModelToTypeStateConverter;
import de.milanix.cs.st.tautoko.TypeStateGraphMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trace, model and GraphML tools on a real trace of the example MyProtocol (its test suite
 * run under the tracing agent in a forked JVM, as the model completer starts it).
 */
public class ToolsIT {

	static final String TYPE = "de/milanix/cs/st/tautoko/examples/MyProtocol";
	/**
	 * Entries are joined with ':', the path separator on Unix-like systems.
	 */
	static final String APP_CLASS_PATH = new File("target/example/classes").getAbsolutePath() + ":"
			+ new File("target/example/lib/junit-4.13.2.jar").getAbsolutePath() + ":"
			+ new File("target/example/lib/hamcrest-core-1.3.jar").getAbsolutePath();
	static final String TEST_COMMAND = new File("../examples/MyProtocol/run-tests.sh").getAbsolutePath();

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static File trace;

	@BeforeClass
	public static void traceExample() throws Exception {
		trace = new File(folder.getRoot(), "trace.ser");
		de.milanix.cs.st.tautoko.completion.ModelCompleter completer = new de.milanix.cs.st.tautoko.completion.ModelCompleter(
				folder.getRoot(), folder.getRoot(), TEST_COMMAND, APP_CLASS_PATH, "", TYPE,
				new File("target/lib").getAbsolutePath(), "javac", 2, 60000, false);
		// Expects a result of 0; on failure the assertion message is the captured output of the
		// traced run.
		Util.ExecutionResult result = completer.traceTests(TEST_COMMAND, trace, folder.getRoot(), 60000);
		assertEquals(result.getOut(), 0, result.getResult());
	}

	/** Runs a tool's main and returns what it printed. */
	static String run(Class<?> tool, String... args) throws Exception {
		// The original stream is restored in the finally block, so a tool that throws does not
		// leave later tests printing into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			// The cast to Object passes the array as main's single argument instead of spreading
			// it as varargs; the receiver is null because main is static.
			tool.getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void typeSetDisplayerCountsObjects() throws Exception {
		String out = run(TypeSetDisplayer.class, "-traceFile", trace.getPath());
		// Each of the example's two tests creates one MyProtocol, so the displayer should count
		// two objects of the type.
		assertTrue(out, out.contains(TYPE + ": 2"));
	}

	@Test
	public void minedModelsGoThroughDisplayerConverterAndTables() throws Exception {
		File models = new File(folder.getRoot(), "models.ser");
		run(TypeStateMiner.class, "-traceFile", trace.getPath(), "-outputFile", models.getPath(),
				"-appClassPath", APP_CLASS_PATH, "-acceptedTypes", TYPE, "-abstract");
		List<TransitiveObjectModel> list = new ObjectReaderWriter<List<TransitiveObjectModel>>().read(models);
		// Two entries are expected, matching the two traced objects; they are merged into one
		// model below.
		assertEquals(2, list.size());
		TransitiveObjectModel model = de.milanix.cs.st.tautoko.Util.mergeModels(new HashSet<TransitiveObjectModel>(list));

		// one model as ModelCompleter saves it
		File modelFile = new File(folder.getRoot(), "model.ser");
		new ObjectReaderWriter<TransitiveObjectModel>().write(model, modelFile);
		String dotty = run(ModelDisplayer.class, "-modelFile", modelFile.getPath());
		for (String label : new String[] { "<init>", "connect", "authenticate", "@authenticate", "quit" }) {
			assertTrue(dotty, dotty.contains(label));
		}

		// the typestate: start, the three values of the state field, ex
		Graph<String, List<MethodIdentifier>> typeState = ModelToTypeStateConverter.convertModel(model);
		String xml = TypeStateGraphMLSerializer.getGraphMLRepresentation(TYPE, typeState, null, null);
		File base = folder.newFolder("base");
		// The table generator reads this layout: the typestate under models_completed and a copy
		// under models_incomplete, plus the log under logs/S.
		File typeStateFile = new File(base, "subjects/S/models_completed/MyProtocol.xml");
		FileUtils.writeStringToFile(typeStateFile, xml, "UTF-8");
		FileUtils.copyFile(typeStateFile, new File(base, "subjects/S/models_incomplete/MyProtocol.xml"));
		FileUtils.writeStringToFile(new File(base, "logs/S/completion.out"),
				"INFO ModelCompleter - Checking 4 modifications.\n", "UTF-8");

		File dot = new File(folder.getRoot(), "MyProtocol.dot");
		run(GraphMLToDotConverter.class, "-inputFile", typeStateFile.getPath(), "-outputFile", dot.getPath());
		String dotText = FileUtils.readFileToString(dot, "UTF-8");
		// State nodes get generated ids beginning with node_, while start and ex keep their names.
		assertTrue(dotText, dotText.contains("start -> node_"));
		assertTrue(dotText, dotText.contains(" -> ex [label=\"authenticate\"]"));
		// Constructor calls are labelled "[init]" rather than "<init>".
		assertTrue(dotText, dotText.contains("[label=\"[init]\"]"));

		String row = run(CompletionTableGenerator.class, "-baseDirectory", base.getPath(), "-subject", "S");
		// The 4 comes from "Checking 4 modifications" in the log; the same three figures appear
		// twice because the incomplete and completed files are identical.
		assertEquals("S & 4 & 5 & 5 & 1 & 5 & 5 & 1 \\\\", row.trim());
	}

	@Test
	public void converterWritesEdgeWithoutMethods() throws Exception {
		File xml = new File(folder.getRoot(), "bare.xml");
		// The edge carries no method labels, so the converter should still write it with an empty
		// label.
		FileUtils.writeStringToFile(xml, "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"><graph id=\"T\">"
				+ "<node id=\"a\"/><node id=\"b\"/><edge source=\"a\" target=\"b\"/></graph></graphml>", "UTF-8");
		File dot = new File(folder.getRoot(), "bare.dot");
		run(GraphMLToDotConverter.class, "-inputFile", xml.getPath(), "-outputFile", dot.getPath());
		assertTrue(dot.exists() && FileUtils.readFileToString(dot, "UTF-8").contains("a -> b [label=\"\"]"));
	}

	@Test
	public void missingFileAndBadOption() throws Exception {
		File output = new File(folder.getRoot(), "none.ser");
		String out = run(TypeStateMiner.class, "-traceFile", "missing.ser", "-outputFile", output.getPath(),
				"-appClassPath", APP_CLASS_PATH, "-acceptedTypes", TYPE);
		// The miner reports a missing trace by printing a message instead of throwing, and creates
		// no output file.
		assertTrue(out, out.contains("Trace file missing.ser does not exist."));
		assertFalse(output.exists());
		// "-model" is not the displayer's "-modelFile" option, so it prints its usage.
		out = run(ModelDisplayer.class, "-model", "x.ser");
		assertTrue(out, out.contains("usage: ModelDisplayer"));
	}
}
