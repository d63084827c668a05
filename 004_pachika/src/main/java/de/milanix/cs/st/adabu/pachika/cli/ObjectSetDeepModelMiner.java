/*
 * Mines deep transitive models for a set of object ids given on the command line, using
 * ObjectSetDeepTransitiveModelMiner over a trace file. Optional settings are the maximum heap path
 * length, which defaults to 2, and a regular expression for finalizer methods; both are set on the
 * miner before readTrace runs. With -abstract, each mined model goes through the three abstraction
 * steps. The models are only printed, with -verbose, and are not written to any file.
 */
package de.milanix.cs.st.adabu.pachika.cli;

import de.milanix.cs.st.adabu.core.deep.miner.ObjectSetDeepTransitiveModelMiner;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.abstraction.MissingFieldsAdder;
import de.milanix.cs.st.adabu.trans.abstraction.NeverChangingFieldsRemover;
import de.milanix.cs.st.adabu.trans.abstraction.OldAdabuStateAbstracter;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class ObjectSetDeepModelMiner {

	private static final Logger logger = Logger
			.getLogger(ObjectSetDeepModelMiner.class);

	public static void main(final String[] args) throws IOException {
		final Options options = createOptions();
		final CommandLineParser parser = new PosixParser();
		try {
			final CommandLine cmdLine = parser.parse(options, args);
			if (!verifyCommandLine(cmdLine)) {
				return;
			}
			final File traceFile = new File(cmdLine.getOptionValue("traceFile"));

			// 2 applies when the option is absent. A value that is not an integer throws
			// NumberFormatException, which the ParseException handler does not catch.
			int heapPathLength = 2;
			if (cmdLine.hasOption("heapPathLength")) {
				heapPathLength = Integer.parseInt(cmdLine
						.getOptionValue("heapPathLength"));
			}
			logger.info("Using maximum heap path length of " + heapPathLength);

			// Without the option, null is passed to setFinalizerMethodPattern. An invalid
			// expression throws PatternSyntaxException from compile.
			Pattern finalizerMethodPattern = null;
			if (cmdLine.hasOption("finalizerMethodPattern")) {
				finalizerMethodPattern = Pattern.compile(cmdLine
						.getOptionValue("finalizerMethodPattern"));
			}

			final HashSet<Integer> objectIds = new HashSet<Integer>();
			// Example: "12,40,12" yields {12, 40}, since duplicates collapse in the set. Spaces
			// are not trimmed, so "12, 40" makes parseInt throw on " 40".
			for (final String id : cmdLine.getOptionValue("objectIds").split(
					",")) {
				objectIds.add(Integer.parseInt(id));
			}

			logger.debug("Mining models for objects " + objectIds);

			final ObjectSetDeepTransitiveModelMiner miner = new ObjectSetDeepTransitiveModelMiner(
					traceFile, heapPathLength, objectIds);
			// The pattern is set before readTrace so that it is in place while the trace is read.
			miner.setFinalizerMethodPattern(finalizerMethodPattern);
			miner.readTrace();

			List<TransitiveObjectModel> models = miner.getModels();

			// Each model is replaced in its list slot by the result of all three steps, so verbose
			// output shows only the abstract version.
			if (cmdLine.hasOption("abstract")) {
				for (int i = 0; i < models.size(); i++) {
					TransitiveObjectModel objectModel = models.get(i);
					final MissingFieldsAdder adder = new MissingFieldsAdder(
							objectModel);
					objectModel = adder.createAbstractModel();
					final NeverChangingFieldsRemover remover = new NeverChangingFieldsRemover(
							objectModel);
					objectModel = remover.createAbstractModel();
					final OldAdabuStateAbstracter abstracter = new OldAdabuStateAbstracter(
							objectModel);
					objectModel = abstracter.createAbstractModel();
					models.set(i, objectModel);
				}
			}

			if (cmdLine.hasOption("verbose")) {
				for (final TransitiveObjectModel model : models) {
					System.out.println("Model for type "
							+ model.getClassName());
					System.out.println(model.toVerboseString());
				}
			}

		} catch (final ParseException parseException) {
			logger.fatal(parseException);
			printHelp(options);
		}
	}

	/**
	 * Searches every invocation map for a value with the given id and returns its path, or null.
	 * With several matches, which one is returned depends on HashMap iteration order.
	 */
	private static HeapPath getPathForObject(
			final HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> objects,
			final Integer objectId) {
		for (final MethodIdentifier identifier : objects.keySet()) {
			final Vector<HashMap<HeapPath, Value>> allInvocationData = objects
					.get(identifier);
			for (final HashMap<HeapPath, Value> invocationData : allInvocationData) {
				for (final HeapPath path : invocationData.keySet()) {
					final Value value = invocationData.get(path);
					if (value.getObjectId().equals(objectId)) {
						return path;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Only the trace file is checked. The object ids are parsed later, in main.
	 */
	private static boolean verifyCommandLine(final CommandLine commandLine) {
		final File traceFile = new File(commandLine.getOptionValue("traceFile"));
		if (!traceFile.exists()) {
			System.out.println("Trace file " + traceFile + " does not exist.");
			return false;
		}
		return true;
	}

	private static void printHelp(final Options options) {
		final HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(ObjectSetDeepModelMiner.class.getSimpleName(),
				options);
	}

	/**
	 * traceFile and objectIds are required, so parse fails without them. heapPathLength and
	 * finalizerMethodPattern take one argument each, and verbose and abstract are plain flags.
	 */
	@SuppressWarnings("static-access")
	private static Options createOptions() {
		final Options options = new Options();
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("File with trace information");
		options.addOption(OptionBuilder.create("traceFile"));
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Comma-separated list of object ids");
		options.addOption(OptionBuilder.create("objectIds"));
		OptionBuilder.withArgName("int");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Maximum length of heap paths");
		options.addOption(OptionBuilder.create("heapPathLength"));
		OptionBuilder.withArgName("regexp");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Regular expression for finalizer methods");
		options.addOption(OptionBuilder.create("finalizerMethodPattern"));
		OptionBuilder.withDescription("Verbose output");
		options.addOption(OptionBuilder.create("verbose"));
		OptionBuilder.withDescription("Abstract model");
		options.addOption(OptionBuilder.create("abstract"));
		return options;
	}
}
