package de.milanix.cs.st.tautoko.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.tautoko.verify.Violation;

import edu.uci.ics.jung.graph.DirectedGraph;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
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

	static final String LIB = new File("target/lib").getAbsolutePath();
	static final String COMPILE_CLASS_PATH = LIB + "/tautoko-core-0.1-SNAPSHOT.jar:" + LIB + "/adabu-core-0.5.jar:"
			+ LIB + "/asm-3.1.jar:" + LIB + "/asm-tree-3.1.jar";

	static int transitions(File typeStateFile) throws Exception {
		DirectedGraph<String, ITransition> graph = TypeStateReader.readTypeStates(typeStateFile).values().iterator().next();
		int result = 0;
		for (ITransition transition : graph.getEdges()) {
			result += transition.getMarking().size();
		}
		return result;
	}

	@Test(timeout = 600000)
	public void completeThenVerify() throws Exception {
		File work = folder.getRoot();
		File tmp = folder.newFolder("tmp");
		File base = folder.newFolder("base");
		File subject = new File(base, "subjects/S");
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
			Logger.getRootLogger().removeAppender(appender);
			logWriter.close();
		}
		File completed = new File(subject, "models_completed/MyProtocol.xml");
		File incomplete = new File(subject, "models_incomplete/MyProtocol.xml");
		assertTrue(new File(subject, "models_completed/MyProtocol.ser").exists());
		assertTrue(transitions(completed) + " > " + transitions(incomplete), transitions(completed) > transitions(incomplete));

		String row = ToolsIT.run(CompletionTableGenerator.class, "-baseDirectory", base.getPath(), "-subject", "S");
		assertTrue(row, row.matches("S & [1-9]\\d* & 5 & 5 & 1 & \\d+ & \\d+ & \\d+ \\\\\\\\\\s*"));

		// verify with the completed typestate as the spec
		File results = new File(work, "results/completed");
		results.mkdirs();
		new File(work, "results/incomplete").mkdirs();
		ToolsIT.run(VerifierTester.class, "-workingDirectory", work.getPath(), "-tmpDirectory", tmp.getPath(),
				"-resultDirectory", results.getPath(), "-testCommand", ToolsIT.TEST_COMMAND,
				"-verifierCommand", new File("../stubs/typestate-verifier/verifier").getAbsolutePath(),
				"-modelFile", new File(subject, "models_completed/MyProtocol.ser").getPath(), "-typeStateFile", completed.getPath(),
				"-appClassPath", ToolsIT.APP_CLASS_PATH, "-compileClassPath", COMPILE_CLASS_PATH, "-libDir", LIB,
				"-acceptedType", ToolsIT.TYPE, "-timeout", "60");
		int found = 0;
		for (File result : results.listFiles()) {
			if (result.getName().endsWith(".foundviolations")) {
				List<Violation> violations = new ObjectReaderWriter<List<Violation>>().read(result);
				for (Violation violation : violations) {
					assertEquals(ToolsIT.TYPE + "Test", violation.getClassName());
				}
				found += violations.size();
			}
		}
		assertTrue("no reported violation matches an exception of a modified run", found > 0);

		String rows = ToolsIT.run(VerificationTableGenerator.class, "-resultDirectory", new File(work, "results").getPath(),
				"-baseDirectory", base.getPath(), "-subject", "S");
		assertTrue(rows, rows.startsWith("S & 0 & 0 & 0 & 0 & 0 & 0 \\\\"));
		String completedRow = rows.split("\n")[1];
		assertTrue(completedRow, completedRow.matches("S( & [1-9]\\d*){6} \\\\\\\\\\s*"));
	}
}
