package de.milanix.cs.st.tautoko.verify;

import de.milanix.cs.st.adabu.util.Pair;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.ibugs.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/***
 * An {@link IVerifierDriver} implementation that runs a JFTA verifier through
 * an external command.
 */
public class JFTADriver implements IVerifierDriver {

	private String testCommand;
	private String specFileNamePrefix = "spec";
	private String specFileNameSuffix = ".xml";
	private boolean warnOnUnknownTransition;

	/***
	 * Creates a new instance of the JFTADriver with a given command for verifier execution and a flag indicating if we want to record transitions that are not covered
	 * 
	 * @param testCommand
	 * @param warnOnUnknownTransitionFlag
	 */
	public JFTADriver(String testCommand, boolean warnOnUnknownTransitionFlag) {
		super();
		this.testCommand = testCommand;
		this.warnOnUnknownTransition = warnOnUnknownTransitionFlag;
	}

	/***
	 * Writes all given specifications to files in a temporary directory and
	 * returns the specification directory
	 * 
	 * @param specifications
	 * @param tmpDirectory
	 * @return input directory containing all specification files
	 * @throws IOException
	 */
	private File writeSpecificationsToTmpDirectory(
			Collection<String> specifications, File tmpDirectory)
			throws IOException {
		// The verifier is given this directory, not single files. It is emptied on every call so
		// spec files from an earlier run are not verified again.
		File specDirectory = new File(tmpDirectory + "/specs");
		specDirectory.mkdirs();
		FileUtils.cleanDirectory(specDirectory);
		List<File> result = new Vector<File>(specifications.size());
		int i = 0;
		for (String specification : specifications) {
			// Files are named spec0.xml, spec1.xml and so on, in iteration order.
			File specFile = new File(specDirectory + "/" + specFileNamePrefix + i
					+ specFileNameSuffix);
			FileUtils.writeStringToFile(specFile, specification);
			result.add(specFile);
			i++;
		}
		return specDirectory;
	}

	/**
	 * A matching line looks like "  0: [WARN]a/b/C@127, call stack [...]". Group 2 is the level
	 * ("WARN"), group 3 the slash-separated class ("a/b/C") and group 4 the line (127).
	 */
	private static Pattern violationPattern = Pattern.compile(
			"\\s*(\\d*): \\[([^\\]]*)\\]([\\w/\\$]*)@(\\d*).*",
			Pattern.DOTALL);

	/***
	 * Tests the verifier on a number of test methods in a given class path with
	 * a given spec
	 * 
	 * @param methods
	 * @param classPath
	 * @param spec
	 * @param tmpDirectory
	 * @return
	 * @throws IOException
	 */
	public Pair<Util.ExecutionResult, List<Violation>> testVerifierOnMethods(
			Collection<MethodIdentifier> methods, String classPath, String spec,
			File tmpDirectory) throws IOException {
		File specFiles = writeSpecificationsToTmpDirectory(
				Collections.singletonList(spec), tmpDirectory);
		List<String> params = getDefaultParams(classPath, spec, tmpDirectory,
				specFiles);
		// Adds one option pair per method, in collection order, after the default parameters.
		for (MethodIdentifier identifier : methods) {
			params.add("--testmethod");
			params.add(identifier.getClassName() + "." + identifier.getMethodName()
					+ identifier.getSignature());
		}
		String[] paramArray = params.toArray(new String[params.size()]);
		Util.ExecutionResult result = Util.runCommand(testCommand, paramArray,
				tmpDirectory, null);
		// Any non-zero exit code throws, so violations are only returned from a run that exited
		// with 0.
		if (result.getResult() != 0) {
			throw new IOException("Verifier execution returned error code "
					+ result.getResult());
		}
		List<Violation> violations = parseViolationsFromOutput(result.getOut());

		return new Pair<Util.ExecutionResult, List<Violation>>(result, violations);
	}

	/***
	 * Returns the default parameters for a JFTA execution. This Method adds
	 * class paths specification files a maxdepth parameter and a log level
	 * specification.
	 * 
	 * @param classPath
	 * @param spec
	 * @param tmpDirectory
	 * @param specFiles
	 * @return
	 */
	private List<String> getDefaultParams(String classPath, String spec,
			File tmpDirectory, File specFiles) {
		List<String> params = new Vector<String>();
		// Each classpath entry gets its own option pair. For example, "lib.jar:bin" becomes
		// --classfiles lib.jar --classfiles bin. Empty entries from "::" are dropped.
		StringTokenizer classPathSplitter = new StringTokenizer(classPath, ":");
		while (classPathSplitter.hasMoreTokens()) {
			String entry = classPathSplitter.nextToken();
			params.add("--classfiles");
			params.add(entry);
		}
		params.add("--specfiles");
		params.add(specFiles.getAbsolutePath());
		params.add("--maxDepth");
		params.add("0");
		// The flag selects "error" when set and "ignore" otherwise.
		params.add("--unknownTransition");
		if(warnOnUnknownTransition){
			params.add("error");
		}else{
			params.add("ignore");
		}
		params.add("--loglevel");
		params.add("DEBUG");
		return params;
	}

	/***
	 * Tests the verifier on a number of classes in a given class path with a
	 * given spec
	 * 
	 * @param classNames
	 * @param classPath
	 * @param spec
	 * @param tmpDirectory
	 * @return
	 */
	public Pair<Util.ExecutionResult, List<Violation>> testVerifierOnClasses(
			Collection<String> classNames, String classPath, String spec,
			File tmpDirectory) throws IOException {
		File specFiles = writeSpecificationsToTmpDirectory(
				Collections.singletonList(spec), tmpDirectory);
		List<String> params = getDefaultParams(classPath, spec, tmpDirectory,
				specFiles);
		for (String className : classNames) {
			params.add("--testclass");
			params.add(className);
		}
		String[] paramArray = params.toArray(new String[params.size()]);
		Util.ExecutionResult result = Util.runCommand(testCommand, paramArray,
				tmpDirectory, null);
		if (result.getResult() != 0) {
			throw new IOException("Verifier execution returned error code "
					+ result.getResult());
		}
		List<Violation> violations = parseViolationsFromOutput(result.getOut());

		return new Pair<Util.ExecutionResult, List<Violation>>(result, violations);
	}

	/***
	 * Parses verifier output to find violations
	 * 
	 * @param output
	 * @return
	 */
	private List<Violation> parseViolationsFromOutput(String output) {
		List<Violation> violations = new Vector<Violation>();
		// Lines that do not match the pattern are skipped. DOTALL lets the trailing .* also take a
		// '\r' left over from CRLF output.
		for (String line : output.split("\n")) {
			Matcher matcher = violationPattern.matcher(line);
			if (matcher.matches()) {
				String level = matcher.group(2);
				String className = matcher.group(3);
				int lineNumber = Integer.parseInt(matcher.group(4));
				Violation violation = new Violation(className, lineNumber);
				violation.setLevel(level);
				violations.add(violation);
			}
		}
		return violations;
	}

	/**
	 * Prints whether the violation pattern matches a sample output line, then prints its four
	 * groups.
	 */
	public static void main(String[] args) {
		String testString = "  0: [WARN]org/columba/ristretto/imap/IMAPProtocolTest@127, call stack [testCapabilitiy]:\n";
		Matcher matcher = violationPattern.matcher(testString);
		System.out.println(matcher.matches());
		if (matcher.matches()) {
			int groupId = 1;
			System.out.println("Group " + groupId + ": "
					+ matcher.group(groupId));
			groupId = 2;
			System.out.println("Group " + groupId + ": "
					+ matcher.group(groupId));
			groupId = 3;
			System.out.println("Group " + groupId + ": "
					+ matcher.group(groupId));
			groupId = 4;
			System.out.println("Group " + groupId + ": "
					+ matcher.group(groupId));
		}
	}

}
