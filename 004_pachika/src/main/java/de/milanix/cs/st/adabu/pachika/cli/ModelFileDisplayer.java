/*
 * Prints the contents of a model file shaped as method → list of invocations → heap path → model,
 * such as HeapPathModelMiner writes. For each method it lists every invocation by position, and
 * for each path it prints the model's class and its node and edge counts. With -verbose it also
 * prints the full model. With -abstract as well, it first prints the stored model and then a copy
 * run through the same three abstraction steps. The file itself is never changed.
 */
package de.milanix.cs.st.adabu.pachika.cli;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.trans.abstraction.MissingFieldsAdder;
import de.milanix.cs.st.adabu.trans.abstraction.NeverChangingFieldsRemover;
import de.milanix.cs.st.adabu.trans.abstraction.OldAdabuStateAbstracter;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class ModelFileDisplayer {

	private static final Logger logger = Logger.getLogger(ModelFileDisplayer.class);

	public static void main(final String[] args) throws IOException {
		final Options options = createOptions();
		final CommandLineParser parser = new PosixParser();
		try {
			final CommandLine cmdLine = parser.parse(options, args);
			if (!verifyCommandLine(cmdLine)) {
				return;
			}
			final File modelFile = new File(cmdLine.getOptionValue("modelFile"));
			// -abstract has an effect only together with -verbose. Without -verbose, only the
			// counts are printed.
			final boolean abstractModel = cmdLine.hasOption("abstract");
			final boolean verbose = cmdLine.hasOption("verbose");
			final ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>> reader = new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>>();

			final HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>> models = reader
					.read(modelFile);

			for (final MethodIdentifier identifier : models.keySet()) {
				System.out.println("============");
				System.out.println("Models for method " + identifier + ": ");
				final Vector<HashMap<HeapPath, TransitiveObjectModel>> methodModels = models
						.get(identifier);
				// The printed invocation number is the index in the stored vector, starting at 0,
				// so it matches the order the miner stored them in.
				for (int i = 0; i < methodModels.size(); i++) {
					System.out.println("Invocation #" + i + ":");
					final HashMap<HeapPath, TransitiveObjectModel> invocationModels = methodModels
							.get(i);
					for (final HeapPath path : invocationModels.keySet()) {
						System.out.println("Model for heap access path \""
								+ path + "\":");
						// Reassigning objectModel below affects only this iteration. The map entry
						// still holds the stored model.
						TransitiveObjectModel objectModel = invocationModels
								.get(path);
						System.out.println("Object of class "
								+ objectModel.getClassName());
						// The counts are always those of the stored, unabstracted model, even when
						// -abstract is given.
						System.out.println("Nodes: "
								+ objectModel.getModel().getNodes().size()
								+ " Edges: "
								+ objectModel.getModel().getEdges().size());

						if (verbose) {
							if (abstractModel) {

								System.out
								.println("Model for class: "
										+ objectModel
										.getClassName()
										+ " ObjectID "
										+ objectModel
										.getObjectId());
								System.out.println("Original model:");
								System.out
								.println(objectModel
										.toVerboseString());

								// The same order as in the miner tools: missing fields are added,
								// never-changing fields are removed, then states are abstracted,
								// each step working on the previous result.
								final MissingFieldsAdder adder = new MissingFieldsAdder(
										objectModel);
								objectModel = adder
										.createAbstractModel();
								final NeverChangingFieldsRemover remover = new NeverChangingFieldsRemover(
										objectModel);
								objectModel = remover
										.createAbstractModel();
								final OldAdabuStateAbstracter abstracter = new OldAdabuStateAbstracter(
										objectModel);
								objectModel = abstracter
										.createAbstractModel();
								System.out.println("Abstract model:");
								System.out
								.println(objectModel
										.toVerboseString());
							} else {
								System.out
								.println("Model for class: "
										+ objectModel
										.getClassName()
										+ " ObjectID "
										+ objectModel
										.getObjectId());
								System.out
								.println(objectModel
										.toVerboseString());
							}

						}
					}
				}
				System.out.println("============");
			}

		} catch (final ParseException parseException) {
			// Reached for unknown options or a missing -modelFile. The usage text then lists all
			// three options.
			logger.fatal(parseException);
			printHelp(options);
		}
	}

	/**
	 * Only the model file's existence is checked. A file of another shape fails later, when its
	 * entries are used.
	 */
	private static boolean verifyCommandLine(final CommandLine commandLine) {
		final File modelFile = new File(commandLine.getOptionValue("modelFile"));
		if (!modelFile.exists()) {
			System.out.println("Model file " + modelFile + " does not exist.");
			return false;
		}
		return true;
	}

	private static void printHelp(final Options options) {
		final HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(ModelFileDisplayer.class.getSimpleName(),
				options);
	}

	/**
	 * Options are built through OptionBuilder's static state, so each create() takes the settings
	 * made just before it.
	 */
	@SuppressWarnings("static-access")
	private static Options createOptions() {
		final Options options = new Options();
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("File with models");
		options.addOption(OptionBuilder.create("modelFile"));
		OptionBuilder.withDescription("Be verbose");
		options.addOption(OptionBuilder.create("verbose"));
		OptionBuilder.withDescription("Use model abstractions.");
		options.addOption(OptionBuilder.create("abstract"));
		return options;
	}

}
