/*
 * Parses command-line options, mines object models from a trace file, optionally abstracts them,
 * and serializes the resulting list to an output file. main builds the options and checks that the
 * trace file exists. It then derives the miner's settings from the options and reads the trace
 * before fetching the mined models. If requested, each model passes through three abstraction
 * stages in a fixed sequence. A parse failure, including a missing required option, is logged and
 * answered with usage help instead of mining.
 */
package de.milanix.cs.st.tautoko.cli;

import de.milanix.cs.st.tautoko.miner.TypeSetDeepTransitiveModelMiner;
import de.milanix.cs.st.adabu.trans.abstraction.MissingFieldsAdder;
import de.milanix.cs.st.adabu.trans.abstraction.NeverChangingFieldsRemover;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;
import de.milanix.cs.st.tautoko.abstraction.TypeStateStateAbstracter;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/**
 * Command-line tool to create and abstract object models.
 * 
 */
public class TypeStateMiner {
    private static final Logger logger = Logger.getLogger(TypeStateMiner.class);

    /**
     * Only ParseException is caught here; a non-numeric heap path length or an I/O failure while
     * reading the trace or writing the output leaves main as an exception.
     */
    public static void main(String[] args) throws IOException {
        //basic option configuration
        final Options options = createOptions();

        //parsing of "real" arguments/options
        final CommandLineParser parser = new PosixParser();


        try {
            final CommandLine cmdLine = parser.parse(options, args);

            // A missing trace file stops the run with a message on standard output, before any
            // mining starts.
            if (!verifyCommandLine(cmdLine)) {
                return;
            }

            File traceFile = new File(cmdLine.getOptionValue("traceFile"));


            // Defaults to 2 when the option is absent; a value such as "3" replaces it, and a
            // non-numeric value makes Integer.parseInt throw NumberFormatException.
            int heapPathLength = 2;
            if(cmdLine.hasOption("heapPathLength"))
                heapPathLength = Integer.parseInt(cmdLine.getOptionValue("heapPathLength"));
            logger.info("Using maximum heap path length of " + heapPathLength);	    


            // Stays null when no pattern is given, and that null is what the miner receives.
            Pattern finalizerMethodPattern = null;
            if(cmdLine.hasOption("finalizerMethodPattern"))
                finalizerMethodPattern = Pattern.compile(cmdLine.getOptionValue("finalizerMethodPattern"));


            // The option is required, so a value is present here; "a.B,c.D" yields the set {"a.B",
            // "c.D"}, with spaces kept as typed and repeated names collapsed by the set.
            HashSet<String> acceptedTypes = new HashSet<String>();
            String acceptedTypesOption = cmdLine.getOptionValue("acceptedTypes");
            for(String acceptedType : acceptedTypesOption.split(","))
                acceptedTypes.add(acceptedType);


            // The class path source is used only by the third abstraction stage below.
            ClassFileSource source = new ClassPathClassFileSource(cmdLine.getOptionValue("appClassPath"));



            final TypeSetDeepTransitiveModelMiner miner = new TypeSetDeepTransitiveModelMiner(traceFile,
                    heapPathLength,
                    finalizerMethodPattern,
                    acceptedTypes);
            miner.setFinalizerMethodPattern(finalizerMethodPattern);
            miner.readTrace();

            List<TransitiveObjectModel> models = miner.getModels();


            // Each model goes through a chain: missing fields are added, fields that never change
            // are removed, and the type-state abstraction runs last, each stage taking the
            // previous stage's model as its input.
            if(cmdLine.hasOption("abstract")) {
                for(int i=0; i<models.size(); i++) {
                    TransitiveObjectModel objectModel = models.get(i);

                    MissingFieldsAdder adder = new MissingFieldsAdder(objectModel);
                    objectModel = adder.createAbstractModel();

                    NeverChangingFieldsRemover remover = new NeverChangingFieldsRemover(objectModel);
                    objectModel = remover.createAbstractModel();

                    TypeStateStateAbstracter abstracter = new TypeStateStateAbstracter(objectModel, source);
                    objectModel = abstracter.createAbstractModel();

                    // Writing back by index keeps the models in their mined order, so the
                    // serialized list matches that order.
                    models.set(i, objectModel);
                }
            }


            // Printing happens after any abstraction, so verbose output shows the models exactly
            // as they will be written.
            if (cmdLine.hasOption("verbose")) {
                for (TransitiveObjectModel transitiveObjectModel : models) {
                    System.out.println(transitiveObjectModel);
                    System.out.println();
                }
            }

            // With an empty model list no output file is created at all.
            if(models.size() > 0) {
                File outputFile = new File(cmdLine.getOptionValue("outputFile"));
                ObjectReaderWriter<List<TransitiveObjectModel>> writer = new ObjectReaderWriter<List<TransitiveObjectModel>>();
                writer.write(models, outputFile);
            }
        } 
        catch (final ParseException pe) {
            // Missing required options and unknown options both arrive here as ParseException,
            // followed by the usage help.
            logger.fatal(pe);
            printHelp(options);
            return;
        }
    }

    /**
     * Only the trace file is checked; the other paths are not validated before mining.
     */
    private static boolean verifyCommandLine(CommandLine commandLine) {
        File traceFile = new File(commandLine.getOptionValue("traceFile"));
        if(!traceFile.exists()) {
            System.out.println("Trace file "+traceFile+" does not exist.");
            return false;
        }

        return true;
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(TypeStateMiner.class.getSimpleName(), options);

    }

    private static Options createOptions() {
        final Options _options = new Options();

        // OptionBuilder keeps its settings in static state that create consumes, so each group of
        // calls must end in create before the next option's settings begin; the four options
        // marked required here make parse throw when any is absent.
        OptionBuilder.isRequired();
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("File with trace information");
        _options.addOption(OptionBuilder.create("traceFile"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("File with serialized models");
        _options.addOption(OptionBuilder.create("outputFile"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("path");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Class path with all application classes");
        _options.addOption(OptionBuilder.create("appClassPath"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("pattern");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Comma-separated list of accepted types");
        _options.addOption(OptionBuilder.create("acceptedTypes"));

        OptionBuilder.withArgName("int");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Maximum length of heap paths");
        _options.addOption(OptionBuilder.create("heapPathLength"));

        OptionBuilder.withArgName("regexp");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Regular expression for finalizer methods");
        _options.addOption(OptionBuilder.create("finalizerMethodPattern"));

        // Options built without hasArg are plain flags, tested with hasOption in main.
        OptionBuilder.withDescription("Verbose output");
        _options.addOption(OptionBuilder.create("verbose"));

        OptionBuilder.withDescription("Abstract model");
        _options.addOption(OptionBuilder.create("abstract"));

        return _options;
    }

}
