/*
 * Builds behaviour models for the objects reached through heap paths in recorded method
 * invocations, then stores them keyed the same way as the input. main reads the invocation data
 * file, collects every object id it mentions and hands that set to ObjectSetTransitiveModelMiner,
 * which mines one model per object from the trace. With -abstract, each model goes through three
 * abstraction steps. It then rebuilds the method → invocation → heap path structure, with models
 * in place of values, and writes it to the output file.
 */
package de.milanix.cs.st.adabu.pachika.cli;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.abstraction.MissingFieldsAdder;
import de.milanix.cs.st.adabu.trans.abstraction.NeverChangingFieldsRemover;
import de.milanix.cs.st.adabu.trans.abstraction.OldAdabuStateAbstracter;
import de.milanix.cs.st.adabu.trans.miner.ObjectSetTransitiveModelMiner;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class HeapPathModelMiner {

	private static final Logger logger = Logger
			.getLogger(HeapPathModelMiner.class);

	public static void main(final String[] args) throws IOException {
		final Options options = createOptions();
		final CommandLineParser parser = new PosixParser();
		try {
			final CommandLine cmdLine = parser.parse(options, args);
			if (!verifyCommandLine(cmdLine)) {
				return;
			}
			// verifyCommandLine checks only the trace and invocation files, so the output location
			// is never checked before mining starts.
			final File traceFile = new File(cmdLine.getOptionValue("traceFile"));
			final File outputFile = new File(cmdLine.getOptionValue("outputFile"));
			final File voFile = new File(cmdLine.getOptionValue("voFile"));

			final ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>> reader = new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>>>();

			// The assignment checks only the outer HashMap. Element types are not checked here, so a
			// file with other contents fails later, when its entries are used.
			final HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> usedObjects = reader
					.read(voFile);

			// Every value's id is collected here, including those of null references, which the
			// assembly loop below skips.
			final HashSet<Integer> objectIds = new HashSet<Integer>();
			for (final MethodIdentifier methodIdentifier : usedObjects.keySet()) {
				final Vector<HashMap<HeapPath, Value>> allInvocationsData = usedObjects
						.get(methodIdentifier);
				for (final HashMap<HeapPath, Value> invocationData : allInvocationsData) {
					for (final HeapPath path : invocationData.keySet()) {
						final Value value = invocationData.get(path);
						objectIds.add(value.getObjectId());
					}
				}
			}

			// The second argument is the fixed literal 2, and no option changes it.
			final ObjectSetTransitiveModelMiner miner = new ObjectSetTransitiveModelMiner(
					traceFile, 2, objectIds);
			// The models are fetched only after readTrace has processed the trace file.
			miner.readTrace();

			List<TransitiveObjectModel> models = miner.getModels();

			if (cmdLine.hasOption("abstract")) {
				// The three steps run in a fixed order, each taking the previous step's result.
				// Replacing the list entry in place means the lookup below and the verbose output
				// both see the abstract model, not the mined one.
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

			// assemble object models for each method and invocation
			HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>> finalModels = new HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>();

			for (final MethodIdentifier methodIdentifier : usedObjects.keySet()) {
				final Vector<HashMap<HeapPath, Value>> allInvocationsData = usedObjects
						.get(methodIdentifier);
				final Vector<HashMap<HeapPath, TransitiveObjectModel>> allModels = new Vector<HashMap<HeapPath, TransitiveObjectModel>>();
				finalModels.put(methodIdentifier, allModels);
				// Each invocation map is added to allModels before it is filled, so vector
				// positions match the input invocations one to one. An invocation whose objects
				// have no model still gets an empty map.
				for (final HashMap<HeapPath, Value> invocationData : allInvocationsData) {
					final HashMap<HeapPath, TransitiveObjectModel> methodModels = new HashMap<HeapPath, TransitiveObjectModel>();
					allModels.add(methodModels);
					for (final HeapPath path : invocationData.keySet()) {
						final Value value = invocationData.get(path);
						if (value.isNullReference()) {
							continue;
						}
						final Integer objectId = value.getObjectId();
						// Linear search for the first model with this id; if none matches, the
						// path is left out. Example: paths a→7, b→null and c→7 with a model for 7
						// give {a, c}, both mapping to the same model instance.
						for (final TransitiveObjectModel model : models) {
							if (!model.getObjectId().equals(objectId)) {
								continue;
							}
							methodModels.put(path, model);
							break;
						}
					}
				}
			}

			final ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>> writer = new ObjectReaderWriter<HashMap<MethodIdentifier, Vector<HashMap<HeapPath, TransitiveObjectModel>>>>();
			writer.write(finalModels, outputFile);

			// Printing happens after the file is written, so it reflects exactly what was saved.
			if (cmdLine.hasOption("verbose")) {
				for (final TransitiveObjectModel model : models) {
					final HeapPath path = getPathForObject(usedObjects,
							model.getObjectId());
					System.out.println("Model for type " + model.getClassName()
							+ " at path " + path + ":");
					System.out.println(model.toVerboseString());
				}
			}

		} catch (final ParseException parseException) {
			// Missing required options also arrive here, because Commons CLI's parse throws for
			// them. IOException from reading or writing is not caught and leaves main.
			logger.fatal(parseException);
			printHelp(options);
		}
	}

	/**
	 * Returns the first path whose value carries the id, in HashMap iteration order, so with
	 * several paths to one object the printed one is not fixed. It returns null when no value
	 * matches, which prints as "null".
	 */
	private static HeapPath getPathForObject(
			final HashMap<MethodIdentifier, Vector<HashMap<HeapPath, Value>>> objects,
			final Integer objectId)
			{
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
	 * getOptionValue cannot be null here, since both options are required and parse has already
	 * enforced that.
	 */
	private static boolean verifyCommandLine(final CommandLine commandLine) {
		final File traceFile = new File(commandLine.getOptionValue("traceFile"));
		if (!traceFile.exists()) {
			System.out.println("Trace file " + traceFile + " does not exist.");
			return false;
		}
		final File voFile = new File(commandLine.getOptionValue("voFile"));
		if (!voFile.exists()) {
			System.out.println("Invocation data file " + voFile
					+ " does not exist.");
			return false;
		}
		return true;
	}

	private static void printHelp(final Options options) {
		final HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(HeapPathModelMiner.class.getSimpleName(), options);
	}

	/**
	 * OptionBuilder keeps static state. Each group of calls configures the next create(), which
	 * builds the option and resets that state, so the calls must stay grouped and ordered per
	 * option.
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
		OptionBuilder.withDescription("File with invocation data");
		options.addOption(OptionBuilder.create("voFile"));
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("File invocation data is written to");
		options.addOption(OptionBuilder.create("outputFile"));
		OptionBuilder.withDescription("Verbose output");
		options.addOption(OptionBuilder.create("verbose"));
		OptionBuilder.withDescription("Abstract model");
		options.addOption(OptionBuilder.create("abstract"));
		return options;
	}
}
