/*
 * Command-line entry point that parses options with Commons CLI, checks that the key input paths
 * exist, loads a serialized TransitiveObjectModel and a typestate text file, and passes everything
 * to the verify-package VerifierTester, whose test() does the work. main builds the Options with
 * createOptions and parses them. Only when verifyCommandLine returns true does it read the
 * remaining values, build a JFTADriver and start the run. A ParseException, such as a missing
 * required option, is logged and followed by the usage text. The methods share no state beyond the
 * Options object passed between them.
 */
package de.milanix.cs.st.tautoko.cli;

import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.tautoko.verify.IVerifierDriver;
import de.milanix.cs.st.tautoko.verify.JFTADriver;

import java.io.File;
import java.io.IOException;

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
 * Holds only static members; the shown code never creates an instance of it.
 */
public class VerifierTester {

   private static final Logger logger = Logger
         .getLogger(VerifierTester.class);

   /**
    * Declares Exception, so an IOException from reading the typestate or model file ends main
    * without printing help; only ParseException is handled here.
    */
   public static void main(final String[] args) throws Exception {
      final Options options = createOptions();
      final CommandLineParser parser = new PosixParser();
      CommandLine cmdLine;
      try {
         cmdLine = parser.parse(options, args);
         // On false, verifyCommandLine has already printed which path is missing, and main then
         // ends without printing the usage text.
         if (verifyCommandLine(cmdLine)) {
            final File workingDirectory =
                  new File(cmdLine.getOptionValue("workingDirectory"));
            final File tmpDirectory =
                  new File(cmdLine.getOptionValue("tmpDirectory"));
            final File resultDirectory =
                  new File(cmdLine.getOptionValue("resultDirectory"));
            final String testCommand = cmdLine.getOptionValue("testCommand");
            final String verifierCommand =
                  cmdLine.getOptionValue("verifierCommand");
            final File modelFile =
                  new File(cmdLine.getOptionValue("modelFile"));
            final File typeStateFile =
                  new File(cmdLine.getOptionValue("typeStateFile"));
            // The whole typestate file is read into one string using the platform default charset;
            // the verifier receives it as text rather than as a path.
            final String typeStateString =
                  FileUtils.readFileToString(typeStateFile);
            final String appClassPath =
                  cmdLine.getOptionValue("appClassPath");
            final String compileClassPath =
                  cmdLine.getOptionValue("compileClassPath");
            final String libDir = cmdLine.getOptionValue("libDir");
            final String acceptedType =
                  cmdLine.getOptionValue("acceptedType");
            final boolean useClassNames =
                  cmdLine.hasOption("useClassNames");
            boolean falsePositives =
                  cmdLine.hasOption("falsePositives");
            boolean warnOnUnknownTransition =
                  cmdLine.hasOption("warnOnUnknownTransition");
            // Asking for the false-positive experiment always turns on warnings about unknown
            // transitions; the extra log line appears only when the user had not set that switch.
            if (falsePositives) {
               logger.info("Evaluating false positives");
               if (!warnOnUnknownTransition) {
                  logger.info("False positive evaluation implies warning about unknown transitions.");
               }
               warnOnUnknownTransition = true;
            }
            // This option is not required and defaults to 2. A non-numeric value throws
            // NumberFormatException, which escapes main without printing help.
            final int heapPathLength =
                  Integer.parseInt(cmdLine.getOptionValue("heapPathLength", "2"));
            // timeout in milliseconds; the option is given in seconds
            int timeout = 60000;
            // Example: "-timeout 90" gives 90 * 1000 = 90000 ms; without the option the value
            // stays 60000 ms, that is 60 seconds.
            if (cmdLine.hasOption("timeout")) {
               timeout =
                     Integer.parseInt(cmdLine.getOptionValue("timeout")) * 1000;
            }
            logger.info("Using timeout " + timeout);
            // The model is loaded before the driver and verifier are built, so a missing or
            // unreadable model stops the run before any test starts.
            final TransitiveObjectModel model = loadModel(modelFile);
            // The driver gets the warning flag after the false-positive override above, so it may
            // be true even if the switch was not given.
            final IVerifierDriver driver =
                  new JFTADriver(verifierCommand, warnOnUnknownTransition);
            // The fully qualified name is needed because this class has the same simple name; the
            // arguments are positional and must stay in the order the constructor expects.
            final de.milanix.cs.st.tautoko.verify.VerifierTester verifier =
                  new de.milanix.cs.st.tautoko.verify.VerifierTester(
                        workingDirectory, tmpDirectory, resultDirectory,
                        testCommand, appClassPath, compileClassPath, libDir,
                        acceptedType,
                        heapPathLength, model, timeout, driver,
                        typeStateString, useClassNames, falsePositives);
            verifier.test();
         }
      } catch (final ParseException parseException) {
         // After logging at fatal level and printing help, main returns normally instead of
         // rethrowing.
         logger.fatal(parseException);
         printHelp(options);
         return;
      }
   }

   /**
    * Reads the file through a generic ObjectReaderWriter typed to TransitiveObjectModel and
    * returns whatever it yields; I/O failures propagate to the caller.
    */
   protected static TransitiveObjectModel loadModel(final File modelFile)
         throws IOException {
      final ObjectReaderWriter<TransitiveObjectModel> reader =
            new ObjectReaderWriter<>();
      return reader.read(modelFile);
   }

   /**
    * Runs only after parsing has succeeded, so these required options are present. It checks
    * existence only, in the order working directory, model file, typestate file, temporary
    * directory, and stops at the first one that is missing.
    */
   private static boolean verifyCommandLine(final CommandLine commandLine) {
      File file = new File(commandLine.getOptionValue("workingDirectory"));
      if (!file.exists()) {
         System.out.println("Working directory " + file + " does not exist.");
         return false;
      }
      file = new File(commandLine.getOptionValue("modelFile"));
      if (!file.exists()) {
         System.out.println("Model file " + file + " does not exist.");
         return false;
      }
      file = new File(commandLine.getOptionValue("typeStateFile"));
      if (!file.exists()) {
         System.out.println("Type state file " + file + " does not exist.");
         return false;
      }
      file = new File(commandLine.getOptionValue("tmpDirectory"));
      if (!file.exists()) {
         System.out
               .println("Temporary directory " + file + " does not exist.");
         return false;
      }
      return true;
   }

   private static void printHelp(final Options options) {
      final HelpFormatter formatter = new HelpFormatter();
      // The simple class name becomes the command name shown in the usage line.
      formatter.printHelp(VerifierTester.class.getSimpleName(), options);
   }

   /**
    * The first eleven options are required. heapPathLength and timeout are optional and take an
    * argument. The last three are switches read with hasOption.
    */
   private static Options createOptions() {
      // OptionBuilder keeps its settings in static state: each group of calls sets up the next
      // option, and create() builds it under the given name and clears the settings. Every setting
      // must therefore come before its create() call, and no other code may use OptionBuilder
      // while these groups run.
      final Options options = new Options();

      // isRequired makes the parser throw if this option is absent, which sends main to its help
      // path.
      OptionBuilder.isRequired();
      OptionBuilder.withArgName("file");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Working directory");
      options.addOption(OptionBuilder.create("workingDirectory"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("file");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Directory for temporary files");
      options.addOption(OptionBuilder.create("tmpDirectory"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("file");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Directory for result files");
      options.addOption(OptionBuilder.create("resultDirectory"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("file");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Command that executes the test");
      options.addOption(OptionBuilder.create("testCommand"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("file");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Command that executes the verifier");
      options.addOption(OptionBuilder.create("verifierCommand"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("file");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("File with serialized models");
      options.addOption(OptionBuilder.create("modelFile"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("file");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("File with typestate models");
      options.addOption(OptionBuilder.create("typeStateFile"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("path");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Class path with all application classes");
      options.addOption(OptionBuilder.create("appClassPath"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("path");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Class path to compile modifiers");
      options.addOption(OptionBuilder.create("compileClassPath"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("path");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Path to Tautoko libraries (the lib folder of the build)");
      options.addOption(OptionBuilder.create("libDir"));

      OptionBuilder.isRequired();
      OptionBuilder.withArgName("pattern");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Type that is verified");
      options.addOption(OptionBuilder.create("acceptedType"));

      // Without isRequired this option may be left out; main then falls back to its default of 2.
      OptionBuilder.withArgName("int");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Maximum length of heap paths");
      options.addOption(OptionBuilder.create("heapPathLength"));

      OptionBuilder.withArgName("int");
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("Timeout for modified tests (seconds)");
      options.addOption(OptionBuilder.create("timeout"));

      // Without hasArg these three options take no value, and main reads them only with hasOption.
      OptionBuilder.withDescription("Use class names for complex fields");
      options.addOption(OptionBuilder.create("useClassNames"));

      OptionBuilder
            .withDescription("Warn when encountering unknown transitions");
      options.addOption(OptionBuilder.create("warnOnUnknownTransition"));

      // When this switch is given, main also turns on warnOnUnknownTransition.
      OptionBuilder.withDescription("Run experiment for false positives");
      options.addOption(OptionBuilder.create("falsePositives"));

      return options;
   }

}
