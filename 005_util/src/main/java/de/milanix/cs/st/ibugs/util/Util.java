package de.milanix.cs.st.ibugs.util;

import de.milanix.cs.st.ibugs.util.affectedmethods.parser.CompilationUnitParser;
import de.milanix.cs.st.ibugs.util.affectedmethods.parser.ParseException;
import de.milanix.cs.st.ibugs.util.xml.repository.Bug;
import de.milanix.cs.st.ibugs.util.xml.repository.BugRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.Watchdog;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Helpers shared by the bug-repository tools: bug look-up, class names of source files and
 * running external commands.
 */
public class Util {

	/** The result of a run that was stopped by its timeout. */
	public static final int RESULT_TIMEOUT = -45;

	/**
	 * Exit code and output (stdout and stderr together) of an external command.
	 */
	public static class ExecutionResult {

		private final int result;

		private final String out;

		public ExecutionResult(int result, String out) {
			this.result = result;
			this.out = out;
		}

		public int getResult() {
			return result;
		}

		public String getOut() {
			return out;
		}

		@Override
		public String toString() {
			return "Result: " + result + "\nOutput:\n" + out;
		}
	}

	/**
	 * @return the bug with the given id, or null when the repository has no such bug.
	 */
	public static Bug getBug(String bugId, BugRepository repository) {
		return repository.containsBug(bugId) ? repository.getBug(bugId) : null;
	}

	/**
	 * @return the dotted name of the class declared in the given source file: its package plus the
	 *         file's base name.
	 */
	public static String getFullyQualifiedClassName(File javaSourceFile) throws IOException {
		String packageName;
		try {
			packageName = CompilationUnitParser.parseFile(javaSourceFile).getPackageName();
		} catch (ParseException exception) {
			throw new IOException(exception.getMessage(), exception);
		}
		String className = javaSourceFile.getName().replaceFirst("\\.java$", "");
		return packageName == null ? className : packageName + "." + className;
	}

	/**
	 * Runs Ant with the given parameters in the given directory.
	 */
	public static ExecutionResult runAnt(String[] params, File workingDirectory, Logger logger) throws ExecuteException,
			IOException {
		return runCommand("ant", params, workingDirectory, logger);
	}

	public static ExecutionResult runCommand(String command, String[] args, File workingDirectory, Logger logger)
			throws ExecuteException, IOException {
		return runCommand(command, args, workingDirectory, logger, (int) ExecuteWatchdog.INFINITE_TIMEOUT, null);
	}

	public static ExecutionResult runCommand(String command, String[] args, File workingDirectory, Logger logger,
			int timeout) throws ExecuteException, IOException {
		return runCommand(command, args, workingDirectory, logger, timeout, null);
	}

	/**
	 * Runs the command (which may hold arguments of its own) with the given arguments. Any exit code
	 * is returned; a run stopped after timeout milliseconds returns {@link #RESULT_TIMEOUT}, and then
	 * every process whose command line holds -Dkill.identifier=killIdentifier is killed as well.
	 * 
	 * @param logger may be null
	 * @param killIdentifier may be null
	 */
	public static ExecutionResult runCommand(String command, String[] args, File workingDirectory, Logger logger,
			int timeout, final String killIdentifier) throws ExecuteException, IOException {
		CommandLine commandLine = CommandLine.parse(command);
		commandLine.addArguments(args, false);
		if (logger != null) {
			logger.debug("Running " + commandLine + " in " + workingDirectory);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultExecutor executor = new DefaultExecutor();
		executor.setWorkingDirectory(workingDirectory);
		executor.setStreamHandler(new PumpStreamHandler(out));
		executor.setExitValues(null);
		ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout) {
			@Override
			public synchronized void timeoutOccured(Watchdog w) {
				super.timeoutOccured(w);
				if (killIdentifier != null) {
					killProcesses("-Dkill.identifier=" + killIdentifier);
				}
			}
		};
		executor.setWatchdog(watchdog);

		int result = executor.execute(commandLine);
		if (watchdog.killedProcess()) {
			result = RESULT_TIMEOUT;
		}
		ExecutionResult executionResult = new ExecutionResult(result, out.toString());
		if (logger != null) {
			logger.debug(executionResult);
		}
		return executionResult;
	}

	/**
	 * Kills (by pid) the processes whose command line contains the given text; stray children of a
	 * killed command would otherwise live on.
	 */
	private static void killProcesses(String commandLinePart) {
		File[] processes = new File("/proc").listFiles();
		if (processes == null) {
			return;
		}
		for (File process : processes) {
			if (!process.getName().matches("\\d+")) {
				continue;
			}
			try {
				String processCommandLine = new String(FileUtils.readFileToByteArray(new File(process, "cmdline")));
				if (processCommandLine.contains(commandLinePart)) {
					new ProcessBuilder("kill", "-9", process.getName()).start().waitFor();
				}
			} catch (IOException exception) {
				// the process has ended meanwhile
			} catch (InterruptedException exception) {
				return;
			}
		}
	}
}
