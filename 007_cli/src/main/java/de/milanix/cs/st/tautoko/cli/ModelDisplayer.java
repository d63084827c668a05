/*
 * Command-line tool that deserializes a model file and prints it in dotty form. The file may hold
 * either a map from type name to model, as written by saveModels, or a single model, as written to
 * the ".ser" files; any other object prints nothing. Edge labels are formatted as the sorted,
 * de-duplicated method names of each invocation set, with exceptional calls marked by "@".
 */
package de.milanix.cs.st.tautoko.cli;

import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocationSet;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.util.datastructures.IFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashSet;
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
 * Command line interface to display a stateful model in dotty.
 * 
 */
public class ModelDisplayer {

	private static final Logger logger = Logger
			.getLogger(ModelDisplayer.class);

	/**
	 * Reads a serialized model file and prints its dotty representation.
	 * 
	 * @param args
	 *            command line arguments
	 * @throws ClassNotFoundException
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		Options options = createOptions();
		CommandLineParser parser = new PosixParser();
		try {
			CommandLine cmdLine = parser.parse(options, args);
			// A missing model file has already been reported on standard output, so nothing
			// further happens.
			if (verifyCommandLine(cmdLine)) {
				File modelFile = new File(cmdLine.getOptionValue("modelFile"));
				Object object;
				// Both streams are closed by try-with-resources, even if readObject throws;
				// IOException and ClassNotFoundException leave main.
				try (FileInputStream input = new FileInputStream(modelFile);
						ObjectInputStream ois = new ObjectInputStream(input)) {
					object = ois.readObject();
				}
				// The map branch prints each type name followed by its model.
				if (object instanceof Map) {
					Map<String, TransitiveObjectModel> models =
							(Map<String, TransitiveObjectModel>) object;
					for (String type : models.keySet()) {
						TransitiveObjectModel model = models.get(type);
						System.out.println(type);
						System.out.println(toString(model));
					}
				} else if (object instanceof TransitiveObjectModel) {
					// A single model is printed without a type-name heading.
					System.out.println(toString((TransitiveObjectModel) object));
				}
			}
		} catch (ParseException parseException) {
			logger.fatal(parseException);
			printHelp(options);
		}
	}
	
	/**
	 * The node formatter is passed as null and only the edge labels are custom-formatted.
	 */
	private static String toString(final TransitiveObjectModel model) {
		return model.getModel().createDottyRepresentation(null,
				new IFormatter<MethodInvocationSet>() {
					@Override
					public String format(MethodInvocationSet data) {
						// Because a set is used, repeated invocations of the same method on one
						// edge are shown once.
						Set<String> methodNames = new HashSet<String>();
						for (MethodInvocation invocation : data
								.getInvocations()) {
							if (invocation.exceptionRaised()) {
								// Exceptional calls get an "@" prefix; '@' sorts before every
								// letter, so for push and a raising pop the label reads "@pop,
								// push".
								methodNames.add("@"
										+ invocation.getIdentifier()
												.getMethodName());
							} else {
								methodNames.add(invocation.getIdentifier()
										.getMethodName());
							}
						}
						List<String> sortedMethodNames = new Vector<String>(
								methodNames);
						Collections.sort(sortedMethodNames);
						String arrayString = sortedMethodNames.toString();
						// The brackets of List.toString are stripped, leaving a comma-separated
						// label; an empty set yields an empty string.
						return arrayString.substring(1,
								arrayString.length() - 1);
					}
				});
	}

	/**
	 * Checks that the model file exists.
	 * 
	 * @param commandLine
	 *            command line
	 * @return true if the model file exists
	 */
	private static boolean verifyCommandLine(CommandLine commandLine) {
		// Only existence is checked; a file that cannot be deserialized fails later in readObject.
		File file = new File(commandLine.getOptionValue("modelFile"));
		if (!file.exists()) {
			System.out.println("Model file " + file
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
		formatter.printHelp(ModelDisplayer.class.getSimpleName(), options);
	}

	/**
	 * Creates command line options
	 * 
	 * @return command line options
	 */
	@SuppressWarnings("static-access")
	private static Options createOptions() {
		Options options = new Options();

		// The only option is the required model file; when it is absent the parser throws
		// ParseException and main prints the usage help.
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Model File");
		options.addOption(OptionBuilder.create("modelFile"));

		return options;
	}

}
