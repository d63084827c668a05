/*
 * Integration test of the command-line pipeline on one subject, S. @BeforeClass runs
 * ModelCompleter once, which writes completed and incomplete MyProtocol models, and captures its
 * log in base/logs/S/completion.out. It then runs VerifierTester with the completed model as the
 * spec into results/completed. The tests read these shared files: they count transition markings,
 * read serialized Violation lists, check stack traces in .testout files, and run the table
 * generators on base and on the results folders.
 */
package de.milanix.cs.st.tautoko.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.tautoko.verify.Violation;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ModelCompleter and then VerifierTester (with the verifier stand-in) on the example MyProtocol,
 * and the table generators on what they wrote.
 */
public class PipelineIT {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Resolved once against the current folder, so the jars are found by absolute path whatever
	 * working directory a tool is given.
	 */
	static final String LIB = new File("target/lib").getAbsolutePath();
	static final String COMPILE_CLASS_PATH = LIB + "/tautoko-core-0.1-SNAPSHOT.jar:" + LIB + "/adabu-core-0.5.jar:"
			+ LIB + "/asm-3.1.jar:" + LIB + "/asm-tree-3.1.jar";
	static File work, base, subject, completed, incomplete, results;

	/**
	 * Sums the marking sizes over every edge of the first graph TypeStateReader returns, so an
	 * edge with three markings counts 3.
	 */
	static int transitions(File typeStateFile) throws Exception {
		DirectedGraph<String, ITransition> graph = TypeStateReader.readTypeStates(typeStateFile).values().iterator().next();
		int result = 0;
		for (ITransition transition : graph.getEdges()) {
			result += transition.getMarking().size();
		}
		return result;
	}

	/** Runs VerifierTester with the typestate models_spec/MyProtocol.xml as the spec. */
	static void verify(File results, String spec, String... options) throws Exception {
		results.mkdirs();
		String[] args = { "-workingDirectory", work.getPath(), "-tmpDirectory", new File(work, "tmp").getPath(),
				"-resultDirectory", results.getPath(), "-testCommand", ToolsIT.TEST_COMMAND,
				"-verifierCommand", new File("../stubs/typestate-verifier/verifier").getAbsolutePath(),
				"-modelFile", new File(subject, "models_" + spec + "/MyProtocol.ser").getPath(),
				"-typeStateFile", new File(subject, "models_" + spec + "/MyProtocol.xml").getPath(),
				"-appClassPath", ToolsIT.APP_CLASS_PATH, "-compileClassPath", COMPILE_CLASS_PATH, "-libDir", LIB,
				"-acceptedType", ToolsIT.TYPE, "-timeout", "60" };
		// Appends extra options after the fixed arguments, for example -warnOnUnknownTransition
		// and -falsePositives for the incomplete run.
		String[] all = new String[args.length + options.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		ToolsIT.run(VerifierTester.class, all);
	}

	/** The violations a run of VerifierTester counted as found, of all its modifications. */
	static int found(File results) throws Exception {
		int found = 0;
		// Each .foundviolations file holds a serialized List<Violation>; other result files are
		// skipped.
		for (File result : results.listFiles()) {
			if (result.getName().endsWith(".foundviolations")) {
				List<Violation> violations = new ObjectReaderWriter<List<Violation>>().read(result);
				for (Violation violation : violations) {
					// Every violation must be reported in the test class, which is ToolsIT.TYPE
					// plus Test in slash form.
					assertEquals(ToolsIT.TYPE + "Test", violation.getClassName());
				}
				found += violations.size();
			}
		}
		return found;
	}

	@BeforeClass
	public static void completeThenVerify() throws Exception {
		work = folder.getRoot();
		File tmp = folder.newFolder("tmp");
		base = folder.newFolder("base");
		subject = new File(base, "subjects/S");
		File log = new File(base, "logs/S/completion.out");
		log.getParentFile().mkdirs();
		new File(subject, "models_completed").mkdirs();
		new File(subject, "models_incomplete").mkdirs();

		// the completion log, captured as a user would capture the tool's log output
		FileWriter logWriter = new FileWriter(log);
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %c{1} - %m%n"), logWriter);
		Logger.getRootLogger().addAppender(appender);
		try {
			ToolsIT.run(ModelCompleter.class, "-workingDirectory", work.getPath(), "-tmpDirectory", tmp.getPath(),
					"-testCommand", ToolsIT.TEST_COMMAND, "-completedFileBase", new File(subject, "models_completed/MyProtocol").getPath(),
					"-incompleteFileBase", new File(subject, "models_incomplete/MyProtocol").getPath(),
					"-appClassPath", ToolsIT.APP_CLASS_PATH, "-compileClassPath", COMPILE_CLASS_PATH, "-compiler", "javac",
					"-libDir", LIB, "-acceptedType", ToolsIT.TYPE, "-timeout", "60");
		} finally {
			// The appender is removed and the writer closed in finally, so later logging in this
			// JVM does not reach the file even if completion throws.
			Logger.getRootLogger().removeAppender(appender);
			logWriter.close();
		}
		completed = new File(subject, "models_completed/MyProtocol.xml");
		incomplete = new File(subject, "models_incomplete/MyProtocol.xml");

		// verify with the completed typestate as the spec
		results = new File(work, "results/completed");
		// results/incomplete is created but never filled, so the table generator finds an empty
		// result folder beside results/completed.
		new File(work, "results/incomplete").mkdirs();
		verify(results, "completed");
	}

	@Test
	public void completionAddsTransitions() throws Exception {
		assertTrue(new File(subject, "models_completed/MyProtocol.ser").exists());
		// The completed model must carry more transition markings than the incomplete one; the
		// message shows both counts.
		assertTrue(transitions(completed) + " > " + transitions(incomplete), transitions(completed) > transitions(incomplete));

		String row = ToolsIT.run(CompletionTableGenerator.class, "-baseDirectory", base.getPath(), "-subject", "S");
		// Row pattern: the subject, a positive count, the fixed counts 5, 5 and 1, three more
		// numbers, then the two backslashes that end a LaTeX row.
		assertTrue(row, row.matches("S & [1-9]\\d* & 5 & 5 & 1 & \\d+ & \\d+ & \\d+ \\\\\\\\\\s*"));
	}

	@Test
	public void verificationFindsViolations() throws Exception {
		assertTrue("no reported violation matches an exception of a modified run", found(results) > 0);

		String rows = ToolsIT.run(VerificationTableGenerator.class, "-resultDirectory", new File(work, "results").getPath(),
				"-baseDirectory", base.getPath(), "-subject", "S");
		// One row per result folder: the first row holds only zeros, and the next must hold six
		// positive counts.
		assertTrue(rows, rows.startsWith("S & 0 & 0 & 0 & 0 & 0 & 0 \\\\"));
		String completedRow = rows.split("\n")[1];
		assertTrue(completedRow, completedRow.matches("S( & [1-9]\\d*){6} \\\\\\\\\\s*"));
	}

	@Test
	public void runsThatRaiseInsideTheSubjectAreVerified() throws Exception {
		// MyProtocol calls nothing, so a frame of it in a stack trace is the frame that raised
		String raisedInSubject = "\tat " + ToolsIT.TYPE.replace('/', '.') + ".";
		int raised = 0;
		for (File testOut : results.listFiles()) {
			if (testOut.getName().endsWith(".testout") && FileUtils.readFileToString(testOut).contains(raisedInSubject)) {
				raised++;
				// The violations file shares the base name of its .testout file and must hold at
				// least one violation.
				File found = new File(testOut.getPath().replace(".testout", ".foundviolations"));
				assertTrue(found.getName(), found.exists() && new ObjectReaderWriter<List<Violation>>().read(found).size() > 0);
			}
		}
		// Keeps the test from passing when no run raised inside the subject.
		assertTrue(raised > 0);
	}

	@Test
	public void falsePositivesCountTheViolationsOfPassingRuns() throws Exception {
		File falsePositives = new File(work, "falsePositives");
		// Writes into work/falsePositives rather than under work/results, so the table test sees
		// the same folders whichever test runs first.
		verify(falsePositives, "incomplete", "-warnOnUnknownTransition", "-falsePositives");
		assertTrue("no violation of a passing modified run counted", found(falsePositives) > 0);
	}
}
