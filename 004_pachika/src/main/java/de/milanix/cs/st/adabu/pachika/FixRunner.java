package de.milanix.cs.st.adabu.pachika;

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
 * Class for processing fixes by compiling and running the test a developer provided.
 *
 */
public class FixRunner {

	protected static final Logger logger = Logger.getLogger(FixRunner.class);
	
	protected List<JavaClass> fixes;
	protected File workingDirectory;
	protected String compileClassPath;
	protected File tmpDirectory;
	protected String testCommand;

	/**
	 * compileClassPath serves both as javac's class path and, together with tmpDirectory, as the
	 * test JVM's appended boot class path.
	 */
	public FixRunner(String testCommand, File workingDirectory, File tmpDirectory, List<JavaClass> fixes, String compileClassPath) {
		this.testCommand = testCommand;
		this.workingDirectory = workingDirectory;
		this.tmpDirectory = tmpDirectory;
		this.fixes = fixes;
		this.compileClassPath = compileClassPath;
	}
	
	/**
	 * Every fix is compiled and then tested, with numbering starting at 1. A fix that does not
	 * compile is skipped; otherwise only the test command's exit value decides whether it is kept.
	 */
	public List<JavaClass> processFixes() throws IOException {
		List<JavaClass> successfullFixes = new Vector<JavaClass>();
		
		int fixCounter = 1;
		for(JavaClass javaClass : fixes) {
			logger.debug("Checking fix: " + javaClass.getContent());
			boolean hasPassed = compile(javaClass) && runTest(javaClass, fixCounter);
			if(hasPassed) {
				logger.info("Found a fix for the test: ");
				logger.info(javaClass.getContent());
				successfullFixes.add(javaClass);
			}
			fixCounter++;
		}
		return successfullFixes;
	}
	
	/**
	 * @param javaClass
	 * @param fixNumber
	 * @return true if the test has passed. False otherwise.
	 * @throws IOException 
	 */
	protected boolean runTest(JavaClass javaClass, int fixNumber) throws IOException {
		// The fully qualified modifier name is passed to the test JVM as the system property
		// adabu.modifier.
		String modifierClass = javaClass.getPackageName() + "." + javaClass.getClassName();
		
		CommandLine commandLine = CommandLine.parse(this.testCommand);
		// ':' is the Unix path separator, so this argument assumes a Unix host.
		commandLine.addArgument("-Xbootclasspath/a:" + tmpDirectory.getAbsolutePath() + ":" + compileClassPath);
		// The agent jar is the setting pachika.agent, by default the jar this class was loaded from.
		commandLine.addArgument("-javaagent:" + System.getProperty("pachika.agent", FixRunner.class.getProtectionDomain().getCodeSource().getLocation().getPath()));
		commandLine.addArgument("-Dadabu.modifier=" + modifierClass);

		return runProcess(commandLine, 0, this.workingDirectory);
	}
	
	/**
	 * @param javaClass
	 * @return true if javac succeeded
	 * @throws IOException 
	 */
	protected boolean compile(JavaClass javaClass) throws IOException {
		// The source is written under its package directory because javac runs from tmpDirectory
		// with a relative path and writes the class file next to the source.
		File packageDirectory = new File(this.tmpDirectory.getAbsolutePath() + File.separator + javaClass.getPackageName().replace('.', '/'));
		packageDirectory.mkdirs();
		File classFile = new File(packageDirectory.getAbsolutePath() + File.separator + javaClass.getClassName() + ".java");
		FileUtils.writeStringToFile(classFile, javaClass.getContent(), (String) null);
		
		// javac is the setting pachika.javac, by default the one of the running JDK.
		CommandLine commandLine = CommandLine.parse(System.getProperty("pachika.javac", System.getProperty("java.home") + "/bin/javac"));
		
		commandLine.addArguments("-cp");
		commandLine.addArgument(this.compileClassPath + ":.");
		commandLine.addArgument(javaClass.getPackageName().replace('.', '/') + "/" + javaClass.getClassName() + ".java");
		
		return runProcess(commandLine, 0, this.tmpDirectory);
	}

	/**
	 * @param commandLine
	 * @return true if the process ended with the expected exit value
	 * @throws IOException
	 */
	protected boolean runProcess(CommandLine commandLine, int expectedExitValue, File workingDirectory) throws IOException {
		logger.debug("Executing command line " + commandLine.toString());
		
		// Create and start process watchdog to kill process if it runs too long
		ExecuteWatchdog watchdog = new ExecuteWatchdog(60 * 1000);
		
		DefaultExecutor executor = new DefaultExecutor();
		
		logger.debug("Setting working directory " + workingDirectory + ".");
		executor.setWorkingDirectory(workingDirectory);
		
		executor.setWatchdog(watchdog);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Any other exit value makes execute throw ExecuteException, which this method reports as
		// false.
		executor.setExitValue(expectedExitValue);
		executor.setStreamHandler(new PumpStreamHandler(out));
		
		try {
			// Execute the command
			int exitValue = executor.execute(commandLine);

			String output = out.toString();

			// Give daemon threads some time to shutdown if they got some IO work to do
			try {
				// An interrupt during this pause is ignored.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			if (output != null) {
				logger.debug("Process exit value " + exitValue);
				logger.trace("Output " + output);
			}
		} catch (ExecuteException exception) {
			int exitValue = exception.getExitValue();

			String output = out.toString();

			logger.error("Process threw an exception and ended with " + exitValue, exception);
			logger.error("Output " + output);
			
			return false;
		}
		return true;
	}
}
