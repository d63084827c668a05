package de.milanix.cs.st.ibugs.util;

import de.milanix.cs.st.ibugs.util.xml.repository.Bug;
import de.milanix.cs.st.ibugs.util.xml.repository.BugRepository;
import de.milanix.cs.st.ibugs.util.xml.repository.RepositoryParser;
import de.milanix.cs.st.ibugs.util.xml.repository.TestCase;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Helper class to execute a failing test.
 * 
 * Usage: java FailingTestExecutor <path-to-repositry-file> <bug-id>
 *
 */
public class FailingTestExecutor {

    /** The logger. */
    private static Logger logger = Logger.getLogger(FailingTestExecutor.class);

    /** The bug. */
    private Bug bug;

    /** The iBugs directory. */
    private File iBugsDirectory;

    /** The pre-fix directory. */
    private File preFixDirectory;

    /**
     * Instantiates a new failing test executor.
     *
     * @param bug the bug
     * @param iBugsDirectory the iBugs directory
     * @param preFixDirectory the pre-fix directory
     */
    public FailingTestExecutor(Bug bug, File iBugsDirectory, File preFixDirectory) {
        super();
        this.bug = bug;
        this.iBugsDirectory = iBugsDirectory;
        this.preFixDirectory = preFixDirectory;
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

        System.out.println("Got " + testCases.size() + " test cases.");

        for (TestCase testCase : testCases) {
            String testFileName = testCase.getFileName();
            String testName = testCase.getTestName();
            logger.debug("Test name: " + testName);

            // Only test cases stored in .xml files are run; all others are skipped without a
            // message.
            if (testFileName.endsWith(".xml")) {

                // Run target gentestscript
                String[] params = new String[5];
                params[0] = "-DfixId=" + bug.getBugId();
                params[1] = "-Dtag=pre-fix";
                params[2] = "-DtestFileName=" + testFileName;
                params[3] = "-DtestName=" + testName;
                params[4] = "gentestscript";

                Util.ExecutionResult result = Util.runAnt(params, this.iBugsDirectory, logger);

                // A nonzero Ant exit means no test script, so this test is not run and the loop
                // goes on with the next test case.
                if (result.getResult() != 0) {
                    logger.error("An error occured generating the test script:" + result);
                } else {

                    // runtest.xml is run from org.aspectj/modules/tests in the pre-fix tree, so
                    // that path must exist for every bug handled here.
                    File testModuleDirectory = new File(this.preFixDirectory.getAbsolutePath() + File.separator + "org.aspectj"
                            + File.separator + "modules" + File.separator + "tests");
                    result = Util.runAnt(new String[] { "-f", "runtest.xml" }, testModuleDirectory, logger);
                    logger.info(result);
                }
            }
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
            // Same layout as the copier: the root is the repository file's folder, and the pre-fix
            // tree is at versions/<bugId>/pre-fix.
            File iBugsDirectory = repositoryFile.getParentFile();
            File versionDirectory = new File(iBugsDirectory.getAbsolutePath() + File.separator + "versions" + File.separator + bugId);
            File preFixDirectory = new File(versionDirectory.getAbsolutePath() + File.separator + "pre-fix");

            BugRepository repository = new BugRepository(RepositoryParser.parseRepository(repositoryFile));
            Bug bug = Util.getBug(bugId, repository);

            if (bug == null) {
                System.out.println("No bug with id " + bugId + " found in repository.");
            } else {

                System.out.println("Processing bug " + bug.getBugId());

                FailingTestExecutor testExecutor = new FailingTestExecutor(bug, iBugsDirectory, preFixDirectory);
                testExecutor.executeTest();

            }
        }
    }
}
