/*
 * Command-line tool that reads a trace file with TypeSetMiner and prints, for each type it
 * reports, how many object IDs were recorded, sorted by type name. Parse errors print the usage
 * help; any other exception is logged as fatal instead of leaving main.
 */
package de.milanix.cs.st.tautoko.cli;

import de.milanix.cs.st.adabu.util.miners.TypeSetMiner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/**
 * Command line interface that prints the number of objects per type in a
 * trace.
 * 
 * 
 */
public class TypeSetDisplayer {

	private static final Logger logger = Logger.getLogger(TypeSetDisplayer.class);

	/**
	 * Reads command line arguments from arguments.
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) {
		Options options = createOptions();
		CommandLineParser parser = new PosixParser();
		try {
			// A missing trace file is logged as an error by verifyCommandLine and the tool stops
			// without output.
			CommandLine cmdLine = parser.parse(options, args);
			if (!verifyCommandLine(cmdLine)) {
				return;
			}
			File traceFile = new File(cmdLine.getOptionValue("traceFile"));
			TypeSetMiner miner = new TypeSetMiner(traceFile);
			// readTrace must run before getTypeSet so that the type map has been filled from the
			// trace.
			miner.readTrace();
			Map<String, Set<Integer>> typeMap = miner.getTypeSet();
			List<String> types = new Vector<String>(typeMap.keySet());
			// Type names are sorted so the output order does not depend on the map's iteration
			// order.
			Collections.sort(types);
			for (String type : types) {
				Set<Integer> objectIds = typeMap.get(type);
				// One line per type, e.g. "java.util.Vector: 3" when three distinct object IDs of
				// that type appear.
				System.out.println(type + ": " + objectIds.size());
			}
		} catch (ParseException parseException) {
			logger.fatal(parseException);
			printHelp(options);
		} catch (Exception exception) {
			// Failures while reading the trace end up here and are logged rather than thrown.
			logger.fatal("An exception occured.", exception);
		}
	}

	/**
	 * Verifies command line
	 * 
	 * @param commandLine
	 *            command line
	 */
	private static boolean verifyCommandLine(CommandLine commandLine) {
		// Unlike the other tools, the missing file is reported through the logger, not on standard
		// output.
		File file = new File(commandLine.getOptionValue("traceFile"));
		if (!file.exists()) {
			logger.error("Trace file " + file + " does not exist.");
			return false;
		}
		return true;
	}

	/**
	 * Prints help
	 * 
	 * @param options
	 *            command line options
	 */
	private static void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(TypeSetDisplayer.class.getSimpleName(), options);
	}

	/**
	 * Creates command line options
	 * 
	 * @return command line options
	 */
	@SuppressWarnings("static-access")
	private static Options createOptions() {
		Options options = new Options();

		// The single required option names the trace file to read.
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("trace file");
		options.addOption(OptionBuilder.create("traceFile"));

		return options;
	}

}
