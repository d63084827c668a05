package de.milanix.cs.st.tautoko.completion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Helper class to run the given fixes against the test passed in the constructor.
 */
public class FixRunner {

	protected static final Logger logger = Logger.getLogger(FixRunner.class);

	protected List<JavaClass> fixes;
	protected File workingDirectory;
	protected String compileClassPath;
	protected File tmpDirectory;
	protected String testCommand;

	public FixRunner(String testCommand,
			File workingDirectory,
			File tmpDirectory,
			List<JavaClass> fixes,
			String compileClassPath) {
		this.testCommand = testCommand;
		this.workingDirectory = workingDirectory;
		this.tmpDirectory = tmpDirectory;
		this.fixes = fixes;
		this.compileClassPath = compileClassPath;
	}

	/**
	 * For each fix, compiles it, runs the test and returns the fixes for which
	 * the test passed. A fix that does not compile is not tested.
	 */
	public List<JavaClass> processFixes() throws IOException {
		// Fixes are tried in list order, and passing fixes are returned in that same order.
		List<JavaClass> successfullFixes = new Vector<JavaClass>();
		int fixCounter = 1;
		for (JavaClass javaClass : fixes) {
			logger.debug("Checking fix: " + javaClass.getContent());
			boolean hasPassed = compile(javaClass) && runTest(javaClass, fixCounter);
			if (hasPassed) {
				logger.info("Found a fix for the test: ");
				logger.info(javaClass.getContent());

				successfullFixes.add(javaClass);
			}
			fixCounter++;
		}
		return successfullFixes;
	}

	protected boolean runTest(JavaClass javaClass, int fixNumber) throws IOException {

		String modifierClass = javaClass.getPackageName() + "." + javaClass.getClassName();

		// get command line
		CommandLine commandLine = CommandLine.parse(testCommand);
		// Appends the directory holding the compiled modifier plus the compile class path to the
		// boot class path. The ':' separator is the Unix form.
		commandLine.addArgument("-Xbootclasspath/a:" + tmpDirectory.getAbsolutePath() + ":" + compileClassPath);
		// The system property tautoko.agent names the agent jar, by default the jar this class was loaded from.
		commandLine.addArgument("-javaagent:" + System.getProperty("tautoko.agent", FixRunner.class.getProtectionDomain().getCodeSource().getLocation().getPath()));
		// Passes the modifier by its fully qualified name.
		commandLine.addArgument("-Dadabu.modifier=" + modifierClass);

		return runProcess(commandLine, 0, workingDirectory);
	}

	protected boolean compile(JavaClass javaClass) throws IOException {
		// write class to temporary directory
		File packageDirectory = new File(tmpDirectory.getAbsolutePath() + File.separator
				+ javaClass.getPackageName().replace('.', '/'));
		packageDirectory.mkdirs();
		File classFile = new File(packageDirectory.getAbsolutePath() + File.separator + javaClass.getClassName()
				+ ".java");
		// A null encoding makes commons-io use the platform default.
		FileUtils.writeStringToFile(classFile, javaClass.getContent(), (String) null);

		// compile
		// The system property tautoko.javac names the compiler; by default javac from the PATH.
		CommandLine commandLine = CommandLine.parse(System.getProperty("tautoko.javac", "javac"));
		commandLine.addArguments("-cp");
		// "." adds tmpDirectory itself, since javac runs there.
		commandLine.addArgument(compileClassPath + ":" + ".");
		commandLine.addArgument(javaClass.getPackageName().replace('.', '/') + "/" + javaClass.getClassName() + ".java");

		return runProcess(commandLine, 0, tmpDirectory);
	}

	/**
	 * Runs the given command once and logs its output.
	 */
	protected boolean runProcess(CommandLine commandLine, int expectedExitValue, File workingDirectory)
			throws IOException {
		logger.debug("Executing command line " + commandLine.toString());
		// Kills the process after 60000 ms. A killed process ends in ExecuteException and so
		// counts as a failure.
		ExecuteWatchdog watchdog = new ExecuteWatchdog(60000);
		DefaultExecutor executor = new DefaultExecutor();
		logger.debug("Setting working directory " + workingDirectory + ".");
		executor.setWorkingDirectory(workingDirectory);

		executor.setWatchdog(watchdog);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Any other exit value makes execute throw ExecuteException, which turns into false.
		executor.setExitValue(expectedExitValue);
		executor.setStreamHandler(new PumpStreamHandler(out));

		try {
			int exitValue = executor.execute(commandLine);
			String output = out.toString();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			if (output != null) {
				logger.debug("Process exit value " + exitValue);
				logger.trace("Output " + output);
			}
			return true;

		} catch (ExecuteException exception) {
			int exitValue = exception.getExitValue();
			String output = out.toString();
			logger.error("Process threw an exception and ended with " + exitValue, exception);
			logger.error("Output " + output);
		}
		return false;
	}

}
