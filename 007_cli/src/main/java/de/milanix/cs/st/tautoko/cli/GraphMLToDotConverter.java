/*
 * Converts a GraphML graph file into Graphviz DOT text. main parses the input with a SAX reader
 * whose DOTHandler collects node ids and edges, taking any text inside an edge element as that
 * edge's method calls. createDotRepresentation then writes every node, then every edge labelled
 * with the short method names from stripMethodNames, and the result goes to the output file. main
 * reads the handler's lists directly, so parsing must finish before the DOT text is built.
 */
package de.milanix.cs.st.tautoko.cli;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.StringTokenizer;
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
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class GraphMLToDotConverter {
	private static final Logger logger = Logger.getLogger(VerifierTester.class);

	public static void main(String[] args) throws Exception {
		Options options = createOptions();
		CommandLineParser parser = new PosixParser();

		try {
			// parse the command line arguments
			CommandLine cmdLine = parser.parse(options, args);
			if (verifyCommandLine(cmdLine)) {
				File inputFile = new File(cmdLine.getOptionValue("inputFile"));
				File outputFile = new File(cmdLine.getOptionValue("outputFile"));

				DOTHandler handler = new DOTHandler();
				XMLReader xmlParser = XMLReaderFactory.createXMLReader();
				// do not resolve external entities
				xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlParser.setContentHandler(handler);
				// try-with-resources closes the input stream even when parsing throws a
				// SAXException.
				try (FileInputStream input = new FileInputStream(inputFile)) {
					xmlParser.parse(new InputSource(input));
				}

				// Create DOT representation
				String result = createDotRepresentation(handler.nodeIds, handler.edges);
				
				// Write output file
				FileUtils.writeStringToFile(outputFile, result);
			}
		} catch (ParseException parseException) {
			logger.fatal(parseException);
			printHelp(options);
		}

	}

	/**
	 * Mutable record filled by DOTHandler; methodCalls stays null for an edge element without
	 * text.
	 */
	private static class Edge {
		private String sourceNode, targetNode, methodCalls;
	}

	/**
	 * Turns a '|'-separated list of qualified method calls into a comma-separated list of bare
	 * names, taking for each token the text after its last '.' and before its first '('. Example:
	 * "a.b.Stack.push(I)V|a.b.Stack.pop()I" gives "push,pop".
	 */
	private static String stripMethodNames(String methodCalls) {
		StringTokenizer splitter = new StringTokenizer(methodCalls, "|");
		StringBuffer result = new StringBuffer();
		int i = 0;
		int numberOfTokens = splitter.countTokens();
		while (splitter.hasMoreTokens()) {
			String token = splitter.nextToken();
			result.append(token.substring(token.lastIndexOf('.') + 1, token.indexOf('(')));
			// The token count is taken up front so that no comma follows the last name.
			if (i != numberOfTokens - 1) {
				result.append(",");
			}
			i++;
		}
		return result.toString();
	}

	private static String createDotRepresentation(List<String> nodes, List<Edge> edges) {
		// page and size set the drawing area to 9 by 11 inches.
		StringBuffer result = new StringBuffer("" + "digraph automaton {\n" + "	page=\"9,11\";\n" + "	size=\"9,11\";\n");
		for (String node : nodes) {
			// Each node is declared with its id as its label, so nodes without edges still appear.
			result.append("	" + node + "[label=\"" + node + "\"];\n");	
		}
		for (int i = 0; i < edges.size(); i++) {
			Edge edge = edges.get(i);
			// An edge whose methodCalls is null gets an empty label.
			result.append("	" + edge.sourceNode + " -> " + edge.targetNode + " [label=\"" + (edge.methodCalls == null ? "" : stripMethodNames(edge.methodCalls)) + "\"];\n");
		}
		result.append("}\n");
		return result.toString();
	}

	/**
	 * SAX callbacks build the graph in document order; currentEdgeData is non-null only between an
	 * edge's start and end tags, and that is what routes text to that edge.
	 */
	private static class DOTHandler extends DefaultHandler {
		private List<String> nodeIds;
		private List<Edge> edges;
		private Edge currentEdgeData;

		public DOTHandler() {
			this.nodeIds = new Vector<>();
			this.edges = new Vector<>();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (this.currentEdgeData != null) {
				// SAX may deliver one text run in several chunks, so the trimmed chunks are
				// concatenated; whitespace-only chunks, such as indentation, are dropped.
				String currentString = new String(ch, start, length).trim();
				if (currentString.length() > 0) {
					if (this.currentEdgeData.methodCalls != null) {
						this.currentEdgeData.methodCalls += currentString;
					} else {
						this.currentEdgeData.methodCalls = currentString;
					}
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Clearing the current edge stops later text from being added to it.
			if (localName.equals("edge")) {
				this.currentEdgeData = null;
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Elements are matched by local name, so a namespace prefix on node or edge does not
			// change the result.
			if (localName.equals("node")) {
				this.nodeIds.add(attributes.getValue("id"));
			} else if (localName.equals("edge")) {
				Edge edge = new Edge();
				edge.sourceNode = attributes.getValue("source");
				edge.targetNode = attributes.getValue("target");
				this.currentEdgeData = edge;
				// The edge is stored at its start tag, and characters fills in its methodCalls
				// field afterwards.
				this.edges.add(edge);
			}
		}
	}

	/**
	 * Check the validity of the command line arguments.
	 * 
	 * @param commandLine
	 *            the command line arguments
	 * @return true if the arguments are valid, false otherwise
	 */
	private static boolean verifyCommandLine(CommandLine commandLine) {
		// Only the input file's existence is checked; writeStringToFile creates or overwrites the
		// output file.
		File file = new File(commandLine.getOptionValue("inputFile"));
		if (!file.exists()) {
			System.out.println("Input file " + file + " does not exist.");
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
		formatter.printHelp(GraphMLToDotConverter.class.getSimpleName(), options);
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

		// add input file option
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Graph ML file");
		options.addOption(OptionBuilder.create("inputFile"));

		// add output file option
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Graph ML file");
		options.addOption(OptionBuilder.create("outputFile"));

		return options;
	}
}
