/*
 * Prints one table row that compares the typestate models of a single subject before and after
 * completion. main reads the base directory and subject name and takes the modification count from
 * the subject's completion log. It then pairs each XML model in models_completed with the file of
 * the same name in models_incomplete and measures both with getTypeStateStats. The row joins the
 * subject, that count, the incomplete numbers and then the completed numbers with " & "
 * separators, and ends with a double backslash, which is the cell and row syntax of a LaTeX table.
 */
package de.milanix.cs.st.tautoko.cli;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.io.GraphIOException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CompletionTableGenerator {
	private static final Logger logger = Logger.getLogger(VerifierTester.class);

	public static void main(String[] args) throws Exception {
		Options options = createOptions();
		CommandLineParser parser = new PosixParser();

		try {
			// parse the command line arguments
			CommandLine cmdLine = parser.parse(options, args);
			// Only the existence of the base directory is checked here; when it is missing, a
			// message is printed and nothing else runs.
			if (verifyCommandLine(cmdLine)) {
				File baseDirectory = new File(cmdLine.getOptionValue("baseDirectory"));
				String subject = cmdLine.getOptionValue("subject");
				// All paths hang off the base directory: models under subjects/<subject>, and the
				// log at logs/<subject>/completion.out.
				File subjectDirectory = new File(baseDirectory + "/subjects/" + subject);
				File logDirectory = new File(baseDirectory + "/logs/" + subject);
				File modificationLogFile = new File(logDirectory + "/completion.out");
				File completedModelsDirectory = new File(subjectDirectory + "/models_completed");
				File incompleteModelsDirectory = new File(subjectDirectory + "/models_incomplete");

                // Is -1 when no log line reports a modification count, and that value is printed
                // as is.
                int numberOfModifications = getNumberOfModifications(modificationLogFile);
                Map<String, List< List<Integer> >> stats = compareModels(completedModelsDirectory, incompleteModelsDirectory);
                // Exactly one model type is expected per subject, since the row has room for only
                // one type's numbers; zero types or several types end the run with an IOException.
                if (stats.size() != 1) {
                    throw new IOException("Models for more than one type.");
                }
                String type = stats.keySet().iterator().next();
                // Index 0 holds the incomplete model's numbers and index 1 the completed model's,
                // each in the order states, transitions, exceptional transitions.
                List<List<Integer>> typeStats = stats.get(type);

                // Example: subject "stack" with 5 modifications, incomplete counts 3, 7, 1 and
                // completed counts 4, 9, 2 prints "stack & 5 & 3 & 7 & 1 & 4 & 9 & 2 \\".
                StringBuffer result = new StringBuffer(subject + " & " + numberOfModifications);
                for (Integer theInt : typeStats.get(0)) {
                    result.append(" & " + theInt);
                }
                for (Integer theInt : typeStats.get(1)) {
                    result.append(" & " + theInt);
                }
                result.append(" \\\\");

                System.out.println(result.toString());
			}
		} catch (ParseException parseException) {
			logger.fatal(parseException);
			// A parse failure, such as a missing required baseDirectory, is logged and followed by
			// the usage text.
			printHelp(options);
		}

	}

    /**
     * Matches a whole log line that contains "Checking <digits> modifications"; group 1 captures
     * the digits.
     */
    private static Pattern modNumberPattern = Pattern.compile(".*Checking (\\d*) modifications.*");
    /**
     * The completed directory drives the comparison: only its .xml files are considered, and each
     * is matched by identical file name in the incomplete directory, giving a map from type name
     * to the pair of statistic lists.
     */
    private static Map<String, List< List<Integer> >> compareModels(File completeModelDirectory, File incompleteModelDirectory) throws IOException, GraphIOException {
        Map<String, List< List<Integer> >> result = new HashMap<>();
        for (File completeFile : completeModelDirectory.listFiles()) {
            if (!completeFile.getName().endsWith(".xml")) {
                continue;
            }

            // Drops the four-character ".xml" suffix, so "Stack.xml" gives the key "Stack".
            String type = completeFile.getName().substring(0, completeFile.getName().length() - 4);
            File incompleteFile = new File(incompleteModelDirectory + "/" + completeFile.getName());
            // Order matters: the incomplete model is added first, so callers read it at index 0.
            List<List<Integer>> stats = new Vector<>(2);
            stats.add(getTypeStateStats(incompleteFile));
            stats.add(getTypeStateStats(completeFile));

            result.put(type, stats);
        }

        return result;
    }

    /**
     * Reads one typestate file, which must contain exactly one typestate, and returns three counts
     * in fixed order: states, transitions, exceptional transitions.
     */
    private static List<Integer> getTypeStateStats(File typeStateFile) throws IOException, GraphIOException {
        List<Integer> result = new Vector<>();

        Map<String, DirectedGraph<String, ITransition>> typeStates = TypeStateReader.readTypeStates(typeStateFile);
        if (typeStates.size() != 1) {
            throw new IOException("Type state file " + typeStateFile + " contains more than one typestate");
        }

        String type = typeStates.keySet().iterator().next();
        DirectedGraph<String, ITransition> graph = typeStates.get(type);

        // Number of states
        result.add(graph.getVertexCount());

        Collection<ITransition> edges = graph.getEdges();

        // Number of transitions
        int numberOfTransitions = 0;
        // One graph edge can carry several methods in its marking, and each method counts as its
        // own transition; an edge marked with push and pop adds 2.
        for (ITransition iTransition : edges) {
            numberOfTransitions += iTransition.getMarking().size();
        }
        result.add(numberOfTransitions);

        // Number of exceptional transitions
        int numberOfExceptionalTransitions = 0;
        for (ITransition iTransition : edges) {
            // Edges into the state named "ex" count as exceptional, again weighted by the size of
            // their marking.
            if (iTransition.getDestinationName().equals("ex")) {
                numberOfExceptionalTransitions += iTransition.getMarking().size();
            }
        }
        result.add(numberOfExceptionalTransitions);

        return result;
    }

    /**
     * Reads the whole log and returns the number from the first line that matches
     * modNumberPattern; for "Checking 12 modifications" that is 12.
     */
    private static int getNumberOfModifications(File modificationLogFile) throws IOException {
        String fileContent = FileUtils.readFileToString(modificationLogFile);
        String[] lines = fileContent.split("\n");
        for (String line : lines) {
            Matcher matcher = modNumberPattern.matcher(line);
            if (matcher.matches()) {
                return Integer.parseInt(matcher.group(1));
            }
        }

        // -1 signals that no line matched.
        return -1;
    }

	/**
	 * Check the validity of the command line arguments.
	 * 
	 * @param commandLine
	 *            the command line arguments
	 * @return true if the arguments are valid, false otherwise
	 */
	private static boolean verifyCommandLine(CommandLine commandLine) {
		File file = new File(commandLine.getOptionValue("baseDirectory"));
		if (!file.exists()) {
			System.out.println("Base directory " + file + " does not exist.");
			return false;
		}

		return true;
	}

	/**
	 * Print help of the command line arguments.
	 * 
	 * @param options
	 *            the possible command line arguments
	 */
	@SuppressWarnings("static-access")
	private static void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		// Uses the class's simple name as the command shown in the usage text.
		formatter.printHelp(CompletionTableGenerator.class.getSimpleName(), options);
	}

	/**
	 * Create the handler for command line arguments.
	 * 
	 * @return the command line arguments
	 */
	@SuppressWarnings("static-access")
	private static Options createOptions() {
		// create Options object
		Options options = new Options();

		// add base directory option
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Base directory");
		// OptionBuilder keeps its settings in static state until create() is called, so the calls
		// just before each create apply to that option only.
		options.addOption(OptionBuilder.create("baseDirectory"));

        // Name of the subject
        OptionBuilder.withArgName("name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the subject to investigate");
        // Unlike baseDirectory, this option has no isRequired call.
        options.addOption(OptionBuilder.create("subject"));

		return options;
	}

}
