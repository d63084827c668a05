/*
 * Command-line driver that completes object models for one accepted type and saves both the
 * completed and the uncompleted result. main reads the options and hands them to the completion
 * engine. Each type's models are widened to a shared set of object-field heap paths and merged
 * into one model. Exceptional transitions that repeat a normal call from the same node are then
 * removed. Each merged model is written twice: once as a serialized ".ser" file and once as a
 * GraphML type-state ".xml" file, which also lists the class's interfaces and superclasses read
 * from the application class path.
 */
package de.milanix.cs.st.tautoko.cli;

import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.trans.abstraction.MissingFieldsAdder;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.asm.ASMUtilities;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.datastructures.Graph;
import de.milanix.cs.st.adabu.util.datastructures.GraphEdge;
import de.milanix.cs.st.adabu.util.datastructures.GraphNode;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.adabu.util.source.ClassFile;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;
import de.milanix.cs.st.tautoko.ModelToTypeStateConverter;
import de.milanix.cs.st.tautoko.TypeStateGraphMLSerializer;
import de.milanix.cs.st.tautoko.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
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

/**
 * Command line interface of the model completer.
 * 
 * 
 */
public class ModelCompleter {

	private static final Logger logger = Logger
			.getLogger(ModelCompleter.class);

	/**
	 * Reads command line arguments from arguments.
	 * 
	 * @param args
	 *            command line arguments
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		// A missing required option makes parse throw ParseException, which is caught at the end
		// of main so that the usage help is printed.
		Options options = createOptions();
		CommandLineParser parser = new PosixParser();
		try {
			CommandLine cmdLine = parser.parse(options, args);
			// verifyCommandLine has already printed which directory is missing, so main just
			// returns without writing any file.
			if (!verifyCommandLine(cmdLine)) {
				return;
			}
			File workingDirectory = new File(cmdLine
					.getOptionValue("workingDirectory"));
			File tmpDirectory = new File(cmdLine
					.getOptionValue("tmpDirectory"));

			String testCommand = cmdLine.getOptionValue("testCommand");
			String completedFileBase = cmdLine
					.getOptionValue("completedFileBase");
			String incompleteFileBase = cmdLine
					.getOptionValue("incompleteFileBase");
			String appClassPath = cmdLine.getOptionValue("appClassPath");
			String compileClassPath = cmdLine
					.getOptionValue("compileClassPath");
			boolean useClassNames = cmdLine.hasOption("useClassNames");
			String acceptedType = cmdLine.getOptionValue("acceptedType");
			String compiler = cmdLine.getOptionValue("compiler");
			String libDir = cmdLine.getOptionValue("libDir");
			// Defaults to a heap-path length of 2 when the option is absent; a non-numeric value
			// throws NumberFormatException, which is not caught here.
			int heapPathLength = Integer.parseInt(cmdLine
					.getOptionValue("heapPathLength", "2"));
			// The timeout is held in milliseconds but given in seconds, e.g. "-timeout 30" yields
			// 30000; without the option it is 60000.
			int timeout = 60 * 1000;
			if (cmdLine.hasOption("timeout")) {
				timeout = 1000 * Integer.parseInt(cmdLine
						.getOptionValue("timeout"));
			}
			logger.info("Using timeout: " + timeout);

			// The engine class has the same simple name as this CLI class, so it is written fully
			// qualified.
			de.milanix.cs.st.tautoko.completion.ModelCompleter completer = new de.milanix.cs.st.tautoko.completion.ModelCompleter(
					workingDirectory, tmpDirectory, testCommand, appClassPath,
					compileClassPath, acceptedType, libDir, compiler,
					heapPathLength, timeout, useClassNames);
			// A null result from process() ends the run without writing any output.
			Map<String, Set<TransitiveObjectModel>> completedModels = completer
					.process();
			if (completedModels == null) {
				return;
			}

			// The merged map is empty only when process() returned an empty map, i.e. no model of
			// the accepted type was mined.
			Map<String, TransitiveObjectModel> mergedCompletedModels = mergeModels(completedModels);
			if (mergedCompletedModels.size() == 0) {
				logger.fatal("Unable to find a model for instances of "
						+ acceptedType);
				return;
			}
			// TODO Do something smarter here...
			removeAllExceptionTransitions(mergedCompletedModels);
			// The models returned by getTypeToInitialModelMap go through the same merge and
			// exception-transition cleanup as the completed ones, so both output files are built
			// the same way.
			Map<String, Set<TransitiveObjectModel>> incompleteModels = completer
					.getTypeToInitialModelMap();
			Map<String, TransitiveObjectModel> mergedIncompleteModels = mergeModels(incompleteModels);
			removeAllExceptionTransitions(mergedIncompleteModels);

			// Class bytes for the interface and superclass lookups are read from the application
			// class path, not from the compile class path.
			ClassFileSource source = new ClassPathClassFileSource(appClassPath);

			// Only the first key of the merged map is inspected; this matches
			// saveModelsAndTypeState, which asserts that the map holds exactly one type.
			Collection<String> interfaces = getInterfaces(
					mergedCompletedModels.keySet().iterator().next(), source);
			Collection<String> superClasses = getSuperClasses(
					mergedCompletedModels.keySet().iterator().next(), source);

			saveModelsAndTypeState(mergedCompletedModels, completedFileBase,
					interfaces, superClasses);

			// Interfaces are looked up again for the type of the incomplete map, while the
			// superclass list computed above is passed on unchanged.
			interfaces = getInterfaces(mergedIncompleteModels.keySet()
					.iterator().next(), source);
			saveModelsAndTypeState(mergedIncompleteModels, incompleteFileBase,
					interfaces, superClasses);

		} catch (ParseException parseException) {
			// Reached for parse errors such as a missing required option or an unknown option.
			logger.fatal(parseException);
			printHelp(options);
			return;
		}
	}

	/**
	 * A transformation that removes all exceptional method invocations if a
	 * normal invocation of the same method leaves the same node anyway.
	 * 
	 * @param models
	 *            Map of type name to model.
	 */
	public static void removeAllExceptionTransitions(
			Map<String, TransitiveObjectModel> models) {
		// Each model's graph is changed in place; the map itself is not modified.
		for (String type : models.keySet()) {
			TransitiveObjectModel model = models.get(type);
			removeExceptionTransitions(model);
		}
	}

	/**
	 * A transformation that removes all exceptional method invocations if a
	 * normal invocation of the same method leaves the same node anyway.
	 * 
	 * @param model
	 *            stateful model
	 */
	public static void removeExceptionTransitions(TransitiveObjectModel model) {
		Graph<TransitiveObjectState, MethodInvocationSet> graph = model
				.getModel();
		// Nodes and outgoing edges are copied into vectors first because edges are removed from
		// the graph while these lists are walked.
		List<GraphNode<TransitiveObjectState, MethodInvocationSet>> nodes = new Vector<GraphNode<TransitiveObjectState, MethodInvocationSet>>(
				graph.getNodes());
		for (GraphNode<TransitiveObjectState, MethodInvocationSet> node : nodes) {
			List<GraphEdge<TransitiveObjectState, MethodInvocationSet>> edges = new Vector<GraphEdge<TransitiveObjectState, MethodInvocationSet>>(
					node.getOutgoingEdges());
			// The three sets are rebuilt for each node, so a method is only pruned when it raises
			// and returns normally from the same source node.
			Set<MethodIdentifier> normalMethodCalls = new HashSet<MethodIdentifier>();
			Set<MethodIdentifier> exceptionalMethodCalls = new HashSet<MethodIdentifier>();
			Set<MethodIdentifier> methodsToRemove = new HashSet<MethodIdentifier>();
			for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : edges) {
				MethodInvocationSet invocations = edge.getData();
				for (MethodInvocation methodInvocation : invocations) {
					// Each branch checks the opposite set, so a method lands in methodsToRemove
					// whichever kind of invocation is seen first across the edges.
					if (methodInvocation.exceptionRaised()) {
						exceptionalMethodCalls.add(methodInvocation
								.getIdentifier());
						if (normalMethodCalls.contains(methodInvocation
								.getIdentifier())) {
							methodsToRemove.add(methodInvocation
									.getIdentifier());
						}
					} else {
						normalMethodCalls.add(methodInvocation.getIdentifier());
						if (exceptionalMethodCalls.contains(methodInvocation
								.getIdentifier())) {
							methodsToRemove.add(methodInvocation
									.getIdentifier());
						}
					}
				}
			}

			// Second pass: delete the exceptional invocations of the collected methods from every
			// outgoing edge of this node.
			for (GraphEdge<TransitiveObjectState, MethodInvocationSet> edge : edges) {
				MethodInvocationSet invocations = edge.getData();
				// Invocations are gathered first and removed afterwards so the set is not changed
				// while it is being iterated.
				List<MethodInvocation> invocationsToDelete = new Vector<MethodInvocation>();
				for (MethodInvocation methodInvocation : invocations) {
					if (methodInvocation.exceptionRaised()) {
						if (methodsToRemove.contains(methodInvocation
								.getIdentifier())) {
							invocationsToDelete.add(methodInvocation);
						}
					}
				}
				for (MethodInvocation methodInvocation : invocationsToDelete) {
					invocations.removeInvocation(methodInvocation);
				}
				// Example: edges A {push, @pop} and B {pop} leave A as {push}; an edge C holding
				// only @pop would become empty and be removed from the graph.
				if (invocations.getInvocations().size() == 0) {
					graph.removeEdge(edge);
				}
			}

		}
	}

	/**
	 * Converts models into abstract models that contain all fields that belong
	 * to object fields.
	 * 
	 * @param models
	 *            Set of models that should be transformed.
	 * @return Set of abstract models.
	 */
	public static Set<TransitiveObjectModel> getModelsWithMissingFields(
			Collection<TransitiveObjectModel> models) {
		// First pass: the union of object-field heap paths over all given models, so that every
		// model is abstracted against the same field set.
		Set<HeapPath> allHeapPaths = new HashSet<HeapPath>();
		for (TransitiveObjectModel transitiveObjectModel : models) {
			Set<HeapPath> modelHeapPaths = MissingFieldsAdder
					.getObjectFieldPaths(transitiveObjectModel);
			allHeapPaths.addAll(modelHeapPaths);
		}
		Set<TransitiveObjectModel> transformedModels = new HashSet<TransitiveObjectModel>();
		// Second pass: each model is abstracted against the full union; because the result is a
		// HashSet, abstract models that are equal collapse into one entry.
		for (TransitiveObjectModel transitiveObjectModel : models) {
			MissingFieldsAdder adder = new MissingFieldsAdder(
					transitiveObjectModel, allHeapPaths);
			transformedModels.add(adder.createAbstractModel());
		}
		return transformedModels;
	}

	/**
	 * Merges all models of the same type into one model per type.
	 * 
	 * @param typeToModelMap
	 *            Map of type to models.
	 * @return Map of type to merged models.
	 */
	public static Map<String, TransitiveObjectModel> mergeModels(
			Map<String, Set<TransitiveObjectModel>> typeToModelMap) {
		// For each type the models are first widened to a shared field set and then merged into a
		// single model; the models are logged in dotty form before and after merging.
		Map<String, TransitiveObjectModel> typeToMergedModelMap = new HashMap<String, TransitiveObjectModel>();
		for (String type : typeToModelMap.keySet()) {
			logger.info("Unmerged models for type " + type);
			Set<TransitiveObjectModel> typeModels = getModelsWithMissingFields(typeToModelMap
					.get(type));
			for (TransitiveObjectModel transitiveObjectModel : typeModels) {
				logger.info(transitiveObjectModel.getModel()
						.createDottyRepresentation());
			}
			TransitiveObjectModel mergedModel = Util.mergeModels(typeModels);
			typeToMergedModelMap.put(type, mergedModel);
			logger.info("Merged model for type " + type);
			logger.info(mergedModel.getModel().createDottyRepresentation());
		}
		return typeToMergedModelMap;
	}

	/**
	 * Saves the model and an inferred state automaton to files that start with
	 * fileNameBase
	 * 
	 * @param models
	 *            models to save
	 * @param fileNameBase
	 *            file names
	 * @param interfaces
	 * @param superClasses
	 * @throws IOException
	 */
	public static void saveModelsAndTypeState(
			Map<String, TransitiveObjectModel> models, String fileNameBase,
			Collection<String> interfaces, Collection<String> superClasses)
			throws IOException {
		// TODO Save the whole Map
		Map<String, Graph<String, List<MethodIdentifier>>> converted = new HashMap<String, Graph<String, List<MethodIdentifier>>>();
		// Precondition: exactly one type in the map. This is checked only when assertions are
		// enabled; otherwise the first key is taken and any others are ignored.
		assert models.size() == 1 : "Only one type is currently allowed.";

		String className = models.keySet().iterator().next();
		TransitiveObjectModel model = models.get(className);
		// Example: a base of "out/stack" produces "out/stack.ser" (the serialized model) and
		// "out/stack.xml" (the GraphML type state).
		File modelFile = new File(fileNameBase + ".ser");

		ObjectReaderWriter<TransitiveObjectModel> writer = new ObjectReaderWriter<TransitiveObjectModel>();
		writer.write(model, modelFile);

		// The type-state graph has string states and lists of method identifiers as edge labels,
		// and it is built from the merged model.
		Graph<String, List<MethodIdentifier>> typeState = ModelToTypeStateConverter
				.convertModel(model);

		String graphMLRepresentation = TypeStateGraphMLSerializer
				.getGraphMLRepresentation(className, typeState, interfaces,
						superClasses);
		logger.info("Merged typestates: ");
		logger.info(graphMLRepresentation);
		File typeStateFile = new File(fileNameBase + ".xml");
		FileUtils.writeStringToFile(typeStateFile, graphMLRepresentation);
	}

	/**
	 * Walks the class chain upward from className and collects the interfaces that ASMUtilities
	 * reports for each class, stopping at java/lang/Object or at a null superclass. Any failure is
	 * logged and the interfaces found so far are returned, so the result may be partial or empty.
	 */
	public static Collection<String> getInterfaces(String className,
			ClassFileSource source) {
		Set<String> interfaces = new HashSet<String>();
		try {
			// Names are compared in internal slash form such as "java/lang/Object", so className
			// is expected in that form.
			while (className != null && !className.equals("java/lang/Object")) {
				ClassFile classFile = source.getClassForName(className);
				for (String theInterface : ASMUtilities.getInterfaces(classFile
						.getClassBytes())) {
					interfaces.add(theInterface);
				}
				className = ASMUtilities.getSuperClassName(classFile
						.getClassBytes());
			}
		} catch (Exception ex) {
			logger.warn("Unable to determine interfaces.", ex);
		}

		return interfaces;
	}

	/**
	 * Returns every ancestor of className up to but not including java/lang/Object; className
	 * itself is left out. Example: C extends B, B extends A, A extends Object gives {B, A}. Unlike
	 * getInterfaces, lookup errors are passed to the caller.
	 */
	public static Collection<String> getSuperClasses(String className,
			ClassFileSource source) throws NoSuchElementException, IOException {
		Set<String> result = new HashSet<String>();
		// The do-while reads className's own class file before any check, so the first lookup
		// always happens even if className is java/lang/Object.
		do {
			ClassFile classFile = source.getClassForName(className);
			className = ASMUtilities.getSuperClassName(classFile
					.getClassBytes());
			if (className != null && !className.equals("java/lang/Object")) {
				result.add(className);
			}
		} while (className != null && !className.equals("java/lang/Object"));
		return result;
	}

	/**
	 * Saves the model to a file
	 * 
	 * @param models
	 *            Map of models
	 * @param resultFile
	 *            file where the model is saved
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	protected static void saveModels(Map<String, TransitiveObjectModel> models,
			File resultFile) throws IOException {
		// Serializes the whole type-to-model map as one object; ModelDisplayer accepts this form
		// as well as a single model.
		ObjectReaderWriter<Map<String, TransitiveObjectModel>> writer = new ObjectReaderWriter<Map<String, TransitiveObjectModel>>();
		writer.write(models, resultFile);
	}

	/**
	 * Checks that the working and temporary directories exist.
	 * 
	 * @param commandLine
	 *            command line
	 * @return true if both directories exist
	 */
	private static boolean verifyCommandLine(CommandLine commandLine) {
		// Only existence is checked; whether the path is a directory or writable is not tested
		// here.
		File file = new File(commandLine.getOptionValue("workingDirectory"));
		if (!file.exists()) {
			System.out.println("Working directory " + file
					+ " does not exist.");
			return false;
		}
		file = new File(commandLine.getOptionValue("tmpDirectory"));
		if (!file.exists()) {
			System.out.println("Temporary directory " + file
					+ " does not exist.");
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
		formatter.printHelp(ModelCompleter.class.getSimpleName(), options);
	}

	/**
	 * Creates command line options
	 * 
	 * @return command line options
	 */
	@SuppressWarnings("static-access")
	private static Options createOptions() {
		// OptionBuilder keeps static state: the settings made before each create call apply to
		// that option only, so every block must finish with create before the next one begins.
		Options options = new Options();

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Working directory where the application resides.");
		options.addOption(OptionBuilder.create("workingDirectory"));

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Directory for temporary files (This directory will be flushed).");
		options.addOption(OptionBuilder.create("tmpDirectory"));

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Command that executes the test.");
		options.addOption(OptionBuilder.create("testCommand"));

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Base file name for files with completed models.");
		options.addOption(OptionBuilder.create("completedFileBase"));

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Base file name for files with incomplete models.");
		options.addOption(OptionBuilder.create("incompleteFileBase"));

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Java class path for all classes that belong to the application.");
		options.addOption(OptionBuilder.create("appClassPath"));

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Class path to compile modifiers.");
		options.addOption(OptionBuilder.create("compileClassPath"));

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Path to the java compiler (javac executable)");
		options.addOption(OptionBuilder.create("compiler"));

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Path to Tautoko libraries (should be lib in the folder where the package was installed)");
		options.addOption(OptionBuilder.create("libDir"));

		OptionBuilder.isRequired();
		OptionBuilder.withArgName("pattern");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("Name of the class for which models are mined and completed.");
		options.addOption(OptionBuilder.create("acceptedType"));

		// heapPathLength and timeout are optional; main supplies their defaults when they are
		// absent.
		OptionBuilder.withArgName("int");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Maximum length of heap paths.");
		options.addOption(OptionBuilder.create("heapPathLength"));

		OptionBuilder.withArgName("int");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Timeout for modified tests (seconds).");
		options.addOption(OptionBuilder.create("timeout"));

		// A flag with no argument; main only checks whether it is present.
		OptionBuilder.withDescription("Use class names for complex fields (deprecated).");
		options.addOption(OptionBuilder.create("useClassNames"));

		return options;
	}
}
