/*
 * Counts verification outcomes for the modifications stored under a result directory. The counts
 * are printed as two LaTeX table rows, one for the "incomplete" subdirectory and one for
 * "completed". Each subdirectory's file names are reduced to a set of numeric modification
 * indices. For each index, the presence of a verifier output file and two serialized violation
 * lists decide which of six counters grow, and getOut joins the counters after the subject name
 * with " & " separators.
 */
package de.milanix.cs.st.tautoko.cli;

import de.milanix.cs.st.adabu.util.io.ObjectReaderWriter;
import de.milanix.cs.st.tautoko.verify.Violation;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

/**
 * Summarizes stored verification results of modifications as table rows.
 * 
 */
public class VerificationTableGenerator {

    private static final Logger logger = Logger.getLogger(VerifierTester.class);
    
    
    public static void main(String[] args) throws Exception {

        //basic option configuration
        final Options options = createOptions();

        //parsing of "real" arguments/options
        final CommandLineParser parser = new PosixParser();

        try {
            final CommandLine cmdLine = parser.parse(options, args);
            if (!verifyCommandLine(cmdLine)) {
                return;
            }
            
            File resultDirectory = new File(cmdLine.getOptionValue("resultDirectory"));
            File baseDirectory = new File(cmdLine.getOptionValue("baseDirectory"));
            // Subject is optional; when absent it is null, and string concatenation then prints
            // "null" at the start of each row.
            String subject = cmdLine.getOptionValue("subject");
            boolean verbose = cmdLine.hasOption("verbose");
            
            File incompleteResultDirectory = new File(resultDirectory+"/incomplete");
            File completedResultDirectory = new File(resultDirectory+"/completed");
            
            List<Integer> incompleteModelStats = getModelStats(incompleteResultDirectory, verbose);
            List<Integer> completedModelStats = getModelStats(completedResultDirectory, verbose);
            
            
            // The literal prints a space and two backslashes, the LaTeX row end; for subject "foo"
            // and counts 10, 8, 5, 3, 20, 7 the line reads foo & 10 & 8 & 5 & 3 & 20 & 7 followed
            // by that ending.
            System.out.println(subject+getOut(incompleteModelStats)+" \\\\");
            System.out.println(subject+getOut(completedModelStats)+" \\\\");
        }
        catch (final ParseException pe) {
            logger.fatal(pe);
            printHelp(options);
            return;
        }
    }

    /**
     * Every value gets a " & " prefix, so an empty list gives an empty string and the row holds
     * only the subject.
     */
    private static String getOut(List<Integer> stats) {
        StringBuffer result = new StringBuffer();
        for (Integer stat : stats) {
          result.append(" & "+stat);
        }
        return result.toString();
    }

    /*
     * numberOfModifications
     * numberOfVerifiedModifications
     * numberOfModificationsWithViolations
     * numberOfModificationsWithFoundViolations
     * numberOfViolationsReported
     * numberOfTrueViolations
     */
    private static List<Integer> getModelStats(File modelDirectory, boolean verbose) throws IOException {
        
        // Returns the six counters in the order listed above the method; every index counts as a
        // modification, but only indices with a .verifierout file count as verified and have their
        // violation lists read.
        List<Integer> indices = getModificationIndices(modelDirectory);
        
        int numberOfModifications = 0;
        int numberOfVerifiedModifications = 0;
        int numberOfModificationsWithViolations = 0;
        int numberOfModificationsWithFoundViolations = 0;
        int numberOfViolationsReported = 0;
        int numberOfTrueViolations = 0;
        
        for(Integer index : indices) {
            numberOfModifications++;
            File outFile = new File(modelDirectory+"/"+index+".testout");
            File verifierOutFile = new File(modelDirectory+"/"+index+".verifierout");
            
            // Without a .verifierout file the modification stays counted but unverified, and its
            // violation files are never opened.
            if(verifierOutFile.exists()) {
                numberOfVerifiedModifications++;
                
                File allViolationsFile = new File(modelDirectory+"/"+index+".allviolations");
                File foundViolationsFile = new File(modelDirectory+"/"+index+".foundviolations");
                
                ObjectReaderWriter<List<Violation>> violationReader = new ObjectReaderWriter<List<Violation>>();
                List<Violation> allViolations = violationReader.read(allViolationsFile);
                List<Violation> foundViolations = violationReader.read(foundViolationsFile);
                
                // The IOException names the index; since main only catches ParseException, it ends
                // the run before either row is printed.
                if(foundViolations.size() > allViolations.size())
                    throw new IOException("More found violations than all violations for modification "+index);
                
                // Example: 4 reported and 1 found violation add 4 to the reported total and 1 to
                // the true total and raise both modification counters by one; found violations
                // count only when reported ones exist.
                if(allViolations.size() > 0) {
                    numberOfViolationsReported += allViolations.size();
                    numberOfModificationsWithViolations++;
                    if(foundViolations.size() > 0) {
                        numberOfModificationsWithFoundViolations ++;
                        numberOfTrueViolations += foundViolations.size();
                    }
                } else {
                    // The .testout file is read only here, so its absence matters only in verbose
                    // mode, where readFileToString throws.
                    if(verbose) {
                        System.out.println("No violations found for modification "+index);
                        System.out.println("Test output:");
                        System.out.println("=====================================================================");
                        System.out.println(FileUtils.readFileToString(outFile));
                        System.out.println("=====================================================================");
                        System.out.println("Verifier output:");
                        System.out.println("=====================================================================");
                        System.out.println(FileUtils.readFileToString(verifierOutFile));
                        System.out.println("=====================================================================");
                    }
                }
            }
        }
        
        List<Integer> result = new Vector<Integer>();
        result.add(numberOfModifications);
        result.add(numberOfVerifiedModifications);
        result.add(numberOfModificationsWithViolations);
        result.add(numberOfModificationsWithFoundViolations);
        result.add(numberOfViolationsReported);
        result.add(numberOfTrueViolations);
        
        return result;
    }

    
    /**
     * Matches names that begin with digits followed by a dot, such as "12.testout"; the digits
     * become the modification index.
     */
    private static Pattern resultFilePattern = Pattern.compile("(\\d+)\\..*");

    private static List<Integer> getModificationIndices(File modelDirectory) {
        // A set because each index owns several files: "12.testout" and "12.verifierout" both
        // yield 12 once; the returned list follows the set's iteration order, which affects only
        // the order of verbose messages.
        Set<Integer> indices = new HashSet<Integer>();
        for(File file : modelDirectory.listFiles()) {
            Matcher matcher = resultFilePattern.matcher(file.getName());
            if(matcher.matches()) {
                indices.add(Integer.parseInt(matcher.group(1)));
            }
        }
        
        return new Vector<Integer>(indices);
    }
    
    /**
     * Only the base directory is checked; a missing incomplete or completed subdirectory is not
     * detected here.
     */
    private static boolean verifyCommandLine(CommandLine commandLine) {
        File file = new File(commandLine.getOptionValue("baseDirectory"));
        if(!file.exists()) {
            System.out.println("Base directory "+file+" does not exist.");
            return false;
        }
        
        return true;
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(VerificationTableGenerator.class.getSimpleName(), options);

    }

    private static Options createOptions() {
        final Options _options = new Options();

        // The result and base directories are required, so parse throws and help is printed when
        // either is missing; subject and verbose are optional.
        OptionBuilder.isRequired();
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Result directory");
        _options.addOption(OptionBuilder.create("resultDirectory"));

        OptionBuilder.isRequired();
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Base directory");
        _options.addOption(OptionBuilder.create("baseDirectory"));

        OptionBuilder.withArgName("name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the subject to investigate");
        _options.addOption(OptionBuilder.create("subject"));

        OptionBuilder.withDescription("Verbose output");
        _options.addOption(OptionBuilder.create("verbose"));

        return _options;
    }
}
