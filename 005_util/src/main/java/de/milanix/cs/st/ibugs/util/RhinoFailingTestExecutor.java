package de.milanix.cs.st.ibugs.util;

import de.milanix.cs.st.ibugs.util.xml.repository.Bug;
import de.milanix.cs.st.ibugs.util.xml.repository.BugRepository;
import de.milanix.cs.st.ibugs.util.xml.repository.RepositoryParser;
import de.milanix.cs.st.ibugs.util.xml.repository.TestCase;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.apache.commons.exec.ExecuteException;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Helper class to execute a failing test.
 * 
 * Usage: java RhinoFailingTestExecutor <path-to-repositry-file> <bug-id>
 *
 */
public class RhinoFailingTestExecutor {

    /** The logger. */
    private static Logger logger = Logger.getLogger(RhinoFailingTestExecutor.class);

    /** The bug. */
    private Bug bug;

    /** The iBugs directory. */
    private File iBugsDirectory;

    /** The post-fix directory. */
    private File postFixDirectory;

    /**
     * Instantiates a new failing test executor.
     *
     * @param bug the bug
     * @param iBugsDirectory the iBugs directory
     * @param postFixDirectory the post-fix directory
     */
    public RhinoFailingTestExecutor(Bug bug, File iBugsDirectory, File postFixDirectory) {
        super();
        this.bug = bug;
        this.iBugsDirectory = iBugsDirectory;
        this.postFixDirectory = postFixDirectory;
    }

    /**
     * Gets the rhino application classpath.
     *
     * @param versionDirectory the version directory
     * @param ibugsDirectory the ibugs directory
     * @return the rhino application classpath
     */
    public static String getRhinoApplicationClassPath(File versionDirectory, File ibugsDirectory) {

        // Entries are joined with ':', the separator java accepts on Unix-like systems. The first
        // two jars come from the given version tree, the xmlbeans jars from the iBugs root.
        return (versionDirectory + "/mozilla/js/rhino/build/rhino_ibugs/js.jar") + ":" + versionDirectory
                + "/mozilla/js/tests/src/jstests.jar" + ":" + ibugsDirectory + "/xmlbeans/lib/xbean.jar" + ":" + ibugsDirectory
                + "/xmlbeans/lib/jsr173_1.0_api.jar";
    }

    /**
     * Run test.
     *
     * @param testFileName the test file name
     * @param versionDirectory the version directory
     * @param ibugsDirectory the ibugs directory
     * @param jvmArgs the jvm args
     * @return the execution result
     * @throws ExecuteException the execute exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static Util.ExecutionResult runTest(String testFileName, File versionDirectory, File ibugsDirectory, List<String> jvmArgs)
            throws ExecuteException, IOException {

        // For a test a/b/t.js, the optional shell files are a/shell.js and a/b/shell.js, each
        // added only if it exists.
        File testFile = new File(versionDirectory + "/" + testFileName);
        File firstShellJs = new File(testFile.getParent() + "/../shell.js");
        boolean includeFirstShellJs = firstShellJs.exists();
        File secondShellJs = new File(testFile.getParent() + "/shell.js");
        boolean includeSecondShellJs = secondShellJs.exists();

        // A copy of jvmArgs, so the caller's list is left unchanged. Its entries come first
        // because JVM options must precede -cp and the main class.
        Vector<String> args = new Vector<String>(jvmArgs);

        args.add("-cp");
        String applicationClassPath = getRhinoApplicationClassPath(versionDirectory, ibugsDirectory);
        args.add(applicationClassPath);
        args.add("org.mozilla.javascript.tools.shell.Main");
        // The Rhino shell runs -f files in the given order: the parent shell.js, then the local
        // shell.js, then the test. The test therefore sees what both shell files define.
        if (includeFirstShellJs) {
            args.add("-f");
            args.add(firstShellJs.toString());
        }
        if (includeSecondShellJs) {
            args.add("-f");
            args.add(secondShellJs.toString());
        }
        args.add("-f");
        args.add(testFile.toString());

        return Util.runCommand("java", args.toArray(new String[args.size()]), ibugsDirectory, logger);
    }

    /**
     * Execute failing test.
     * 
     *
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws SAXException the SAX exception
     */
    public void executeTest() throws IOException, SAXException {

        List<TestCase> testCases = bug.getTestCases();

        // Tests run against versions/<bugId>/post-fix under the iBugs root.
        File bugDirectory = new File(iBugsDirectory.getAbsolutePath() + File.separator + "versions" + File.separator + bug.getBugId()
                + File.separator + "post-fix");

        for (TestCase testCase : testCases) {

            String testFileName = testCase.getFileName();
            // Each test case starts with an empty JVM argument list.
            Util.ExecutionResult result = runTest(testFileName, bugDirectory, iBugsDirectory, new Vector<String>());

            // Exit code 1 prints the bug id to stdout; any other code is only logged at debug
            // level.
            if (result.getResult() == 1) {
                System.out.println(bug.getBugId());
            }

            logger.debug("Return code: " + result.getResult());
            logger.debug("Output: " + result.getOut());

        }
    }

    /**
     * The main method.
     *
     * @param args the arguments
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws SAXException the SAX exception
     */
    public static void main(String[] args) throws IOException, SAXException {

        if (args.length != 2) {
            System.out.println("Usage: <repositoryFile> <bugId>");

        } else {

            File repositoryFile = new File(args[0]).getAbsoluteFile();
            String bugId = args[1];
            File iBugsDirectory = repositoryFile.getParentFile();
            File versionDirectory = new File(iBugsDirectory.getAbsolutePath() + File.separator + "versions" + File.separator + bugId);
            // This run uses the post-fix tree.
            File postFixDirectory = new File(versionDirectory.getAbsolutePath() + File.separator + "post-fix");

            BugRepository repository = new BugRepository(RepositoryParser.parseRepository(repositoryFile));
            Bug bug = Util.getBug(bugId, repository);

            if (bug == null) {
                System.out.println("No bug with id " + bugId + " found in repository.");
            } else {

                System.out.println("Processing bug " + bug.getBugId());

                RhinoFailingTestExecutor testExecutor = new RhinoFailingTestExecutor(bug, iBugsDirectory, postFixDirectory);
                testExecutor.executeTest();

            }
        }
    }
}
