/*
 * Reports which methods of the pre-fix Rhino build contain source lines changed by one bug's fix,
 * printing each as owner.nameDescriptor followed by its comma-separated changed lines. main walks
 * the bug's fixed files and turns each .java diff into line numbers with getChangedLines. It loads
 * the matching compiled class through MyClassVisitor, which yields one MethodNode per method, then
 * collects each method's LineNumberNode lines and intersects them with the changed lines. A method
 * is printed only when at least one of its line entries falls in a changed range.
 */
package de.milanix.cs.st.ibugs.util.affectedmethods;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.ibugs.util.Util;
import de.milanix.cs.st.ibugs.util.xml.repository.Bug;
import de.milanix.cs.st.ibugs.util.xml.repository.BugRepository;
import de.milanix.cs.st.ibugs.util.xml.repository.FixedFileInformation;
import de.milanix.cs.st.ibugs.util.xml.repository.RepositoryParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.EmptyVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

public class BytecodeAffectedLinesComputer {

	private static final Logger logger = Logger.getLogger(BytecodeAffectedLinesComputer.class);

	/**
	 * A missing required option makes parse throw ParseException, which logs and prints the help;
	 * a repository path that does not exist prints a message and ends with no output.
	 */
	public static void main(String[] args) {
		Options options = createOptions();
		CommandLineParser parser = new PosixParser();

		try {
			// parse the command line arguments
			logger.info("Parsing command line.");
			CommandLine cmdLine = parser.parse(options, args);

			if (verifyCommandLine(cmdLine)) {
				File repositoryFile = new File(
						cmdLine.getOptionValue("repositoryFile")).getAbsoluteFile();
				String bugId = cmdLine.getOptionValue("bugId");

				BugRepository repository = new BugRepository(
						RepositoryParser.parseRepository(repositoryFile));
				Bug bug = Util.getBug(bugId, repository);

				// The pre-fix checkout sits beside the repository file: a repository file in
				// directory R and bug 123 give R/versions/123/pre-fix/.
				File bugDirectory = new File(
						repositoryFile.getParent() + "/versions/" + bugId
								+ "/pre-fix/");

				for (FixedFileInformation file : bug.getFixedFiles()) {
					if (!file.getFileName().endsWith(".java")) {
						continue;
					}

					// Stripping the source root and then .java turns
					// mozilla/js/rhino/src/org/mozilla/javascript/Parser.java into
					// org/mozilla/javascript/Parser, whose class file is read from build/classes
					// in the checkout.
					String className = getRhinoClassNameFromFileName(file
							.getFileName());
					String classFileName = bugDirectory.getAbsolutePath()
							+ "/mozilla/js/rhino/build/classes/"
							+ className.replace(".java", "") + ".class";

					String diff = file.getDiff();
					List<Integer> changedLines = getChangedLines(diff);
					// When a diff yields no changed lines, the class file is never opened.
					if (changedLines.size() > 0) {
						Map<MethodIdentifier, List<Integer>> methodToLineMapping = getMethodToLineMapping(classFileName);
						Map<MethodIdentifier, List<Integer>> methodToChangedLineMapping = getMethodToChangedLineMapping(
								methodToLineMapping, changedLines);
						for (MethodIdentifier changedMethod : methodToChangedLineMapping
								.keySet()) {
							System.out.print(changedMethod.getClassName() + "."
									+ changedMethod.getMethodName()
									+ changedMethod.getSignature() + ": ");
							List<Integer> methodChangedLines = methodToChangedLineMapping
									.get(changedMethod);
							for (int i = 0; i < methodChangedLines.size(); i++) {
								System.out.print(methodChangedLines.get(i));
								if (i != methodChangedLines.size() - 1) {
									System.out.print(",");
								}
							}
							System.out.println();
						}
					}
				}
			}
		} catch (ParseException parseException) {
			logger.fatal(parseException);
			printHelp(options);
		} catch (Exception exception) {
			logger.fatal("An exception occured.", exception);
		}
	}

	/**
	 * Intersects each method's lines with the changed lines by retainAll, which edits the lists
	 * inside methodToLineMapping in place and keeps duplicates: lines [10,11,12,11] against
	 * changed [11,12] become [11,12,11]. Methods left empty, including those with no line entries,
	 * are dropped.
	 */
	private static Map<MethodIdentifier, List<Integer>> getMethodToChangedLineMapping(
			Map<MethodIdentifier, List<Integer>> methodToLineMapping,
			List<Integer> changedLines) throws IOException {
		Map<MethodIdentifier, List<Integer>> result = new HashMap<MethodIdentifier, List<Integer>>();
		for (MethodIdentifier methodIdentifier : methodToLineMapping.keySet()) {
			List<Integer> methodChangedLines = methodToLineMapping
					.get(methodIdentifier);
			methodChangedLines.retainAll(changedLines);
			if (methodChangedLines.size() > 0) {
				result.put(methodIdentifier, methodChangedLines);
			}
		}
		return result;
	}

	/**
	 * Maps every method the class declares, abstract and native ones included, to its debug line
	 * numbers.
	 */
	private static Map<MethodIdentifier, List<Integer>> getMethodToLineMapping(
			String classFileName) throws IOException {
		byte[] classBytes = FileUtils
				.readFileToByteArray(new File(classFileName));
		HashMap<MethodIdentifier, MethodNode> nodes = getMethodCode(classBytes);
		HashMap<MethodIdentifier, List<Integer>> lineNumbers = new HashMap<MethodIdentifier, List<Integer>>();
		for (MethodIdentifier identifier : nodes.keySet()) {
			MethodNode node = nodes.get(identifier);
			List<Integer> numbers = getLineNumbers(node);
			lineNumbers.put(identifier, numbers);
		}
		return lineNumbers;
	}

	/**
	 * Lines come out in instruction order and a line may repeat; a method without code or without
	 * line info gives an empty list.
	 */
	private static List<Integer> getLineNumbers(MethodNode methodNode) {
		List<Integer> result = new Vector<Integer>();
		for (int i = 0; i < methodNode.instructions.size(); i++) {
			AbstractInsnNode node = methodNode.instructions.get(i);
			if (node instanceof LineNumberNode) {
				result.add(((LineNumberNode) node).line);
			}
		}
		return result;
	}

	/**
	 * Reads normal-format diff output: lines starting with <, > or --- are skipped, as is any
	 * command without a 'c', so add and delete commands add nothing. Only the left-hand range of a
	 * change command, which numbers lines of the first file, is expanded: 12,14c12,15 gives 12,
	 * 13, 14 and 7c9 gives 7.
	 */
	private static List<Integer> getChangedLines(String diff) {
		List<Integer> result = new Vector<Integer>();
		for (String line : diff.split("\n")) {
			if (line.startsWith("<") || line.startsWith(">")
					|| line.startsWith("---")) {
				continue;
			}

			if (line.indexOf('c') == -1) {
				continue;
			}

			String range = line.substring(0, line.indexOf('c'));
			int start = 0, end = 0;
			if (range.indexOf(',') != -1) {
				start = Integer.parseInt(range.substring(0, range.indexOf(',')));
				end = Integer.parseInt(range.substring(range.indexOf(',') + 1));
			} else {
				start = Integer.parseInt(range);
				end = start;
			}

			for (int lineNumber = start; lineNumber <= end; lineNumber++) {
				result.add(lineNumber);
			}
		}
		return result;
	}

	/**
	 * Paths outside the Rhino source root come back unchanged.
	 */
	private static String getRhinoClassNameFromFileName(String fileName) {
		return fileName.replace("mozilla/js/rhino/src/", "");
	}

	private static void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(BytecodeAffectedLinesComputer.class.getSimpleName(),
				options);
	}

	private static boolean verifyCommandLine(CommandLine commandLine) {
		File file = new File(commandLine.getOptionValue("repositoryFile"));
		if (!file.exists()) {
			System.out.println("Repository file " + file
					+ " does not exist.");
			return false;
		}
		return true;
	}

	/**
	 * OptionBuilder holds its settings in static state until create, so each group of calls must
	 * end in create before the next option is begun.
	 */
	private static Options createOptions() {
		Options options = new Options();

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("identifier");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Bug Identifier");
		options.addOption(OptionBuilder.create("bugId"));

		// This option is obligatory.
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Repository File");
		options.addOption(OptionBuilder.create("repositoryFile"));
		return options;
	}

	private static HashMap<MethodIdentifier, MethodNode> getMethodCode(
			byte[] classBytes) {
		MyClassVisitor visitor = new MyClassVisitor();

		ClassReader reader = new ClassReader(classBytes);
		// Debug info is not skipped, so LineNumberNodes stay in each MethodNode.
		reader.accept(visitor, ClassReader.EXPAND_FRAMES);

		return visitor.getIdentifierToNodeMap();
	}

	/**
	 * Captures each method of one class as a MethodNode keyed by class name, method name,
	 * descriptor and access flags; everything else goes to an EmptyVisitor. One instance serves
	 * one ClassReader.accept.
	 */
	public static class MyClassVisitor extends ClassAdapter {

		private HashMap<MethodIdentifier, MethodNode> identifierToNodeMap = new HashMap<MethodIdentifier, MethodNode>();
		private String className;

		public MyClassVisitor() {
			super(new EmptyVisitor());
		}

		/**
		 * ASM calls visit before any visitMethod, so className is set by the time identifiers are
		 * built.
		 */
		@Override
		public void visit(int version, int access, String name,
				String signature, String superName, String[] interfaces) {
			this.className = name;
		}

		/**
		 * Returning the MethodNode makes the reader stream the method's code, including
		 * LineNumberNodes, into it.
		 */
		@Override
		public MethodVisitor visitMethod(int access, String methodName,
				String desc, String signature, String[] exceptions) {
			MethodIdentifier identifier = new MethodIdentifier(className,
					methodName, desc, access);
			MethodNode methodNode = new MethodNode(access, methodName, desc,
					signature, exceptions);

			identifierToNodeMap.put(identifier, methodNode);

			return methodNode;
		}

		public HashMap<MethodIdentifier, MethodNode> getIdentifierToNodeMap() {
			return identifierToNodeMap;
		}
	}
}
