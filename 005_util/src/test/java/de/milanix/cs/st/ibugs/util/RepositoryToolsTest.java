/*
 * Checks the command-line tools of the util module end to end. A class rule creates one temporary
 * folder, and createRepository fills it once through SampleRepository. Each test then starts a
 * tool's main in a separate JVM through runMain and asserts on the combined output or on the files
 * the tool left behind; the last test parses repository.xml in this JVM instead. All tests share
 * the one repository, so files the copier writes into versions/1001/pre-fix stay there for later
 * tests.
 */
package de.milanix.cs.st.ibugs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.ibugs.util.affectedmethods.BytecodeAffectedLinesComputer;
import de.milanix.cs.st.ibugs.util.affectedmethods.BytecodeAffectedMethodComputer;
import de.milanix.cs.st.ibugs.util.xml.repository.BugRepository;
import de.milanix.cs.st.ibugs.util.xml.repository.RepositoryParser;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each tool's main in a new JVM on the sample repository, from its root with the bare file
 * name "repository.xml".
 */
public class RepositoryToolsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File root;

    @BeforeClass
    public static void createRepository() throws Exception {
        root = folder.getRoot();
        SampleRepository.create(root);
    }

    /**
     * Reads a file below root as UTF-8, the encoding SampleRepository.write uses.
     */
    private static String read(String name) throws Exception {
        return FileUtils.readFileToString(new File(root, name), "UTF-8");
    }

    @Test
    public void copierCopiesTestFilesOfTheFixAndBacksUpChangedOnes() throws Exception {
        String out = SampleRepository.runMain(root, CommitedTestFilesCopier.class, "repository.xml", "1001");

        assertTrue(out, out.contains("Processing bug 1001"));
        // Npe.java is marked as changed in repository.xml, so the pre-fix copy now holds the
        // post-fix text and the old text survives as Npe.java_temp.
        assertEquals("post", read("versions/1001/pre-fix/org.aspectj/modules/tests/bugs/Npe.java"));
        assertEquals("pre", read("versions/1001/pre-fix/org.aspectj/modules/tests/bugs/Npe.java_temp"));
        assertEquals("added", read("versions/1001/pre-fix/org.aspectj/modules/tests/bugs/NpeTwo.java"));
        // Only files of the tests tree are copied: Shadow.java is changed too, yet no weaver
        // folder appears in pre-fix.
        assertFalse(new File(root, "versions/1001/pre-fix/org.aspectj/modules/weaver").exists());
    }

    @Test
    public void failingTestExecutorGeneratesAndRunsTheTestScript() throws Exception {
        String out = SampleRepository.runMain(root, FailingTestExecutor.class, "repository.xml", "1001");

        assertTrue(out, out.contains("Got 1 test cases."));
        // the runtest.xml output reaches the log
        assertTrue(out, out.contains("ran 'NPE in shadow' of tests/ajcTests.xml"));
        assertTrue(out, out.contains("Result: 0"));
    }

    @Test
    public void rhinoExecutorReportsTheFailingTestOnly() throws Exception {
        String out = SampleRepository.runMain(root, RhinoFailingTestExecutor.class, "repository.xml", "2002");

        assertTrue(out, out.contains("Processing bug 2002"));
        // printed once, for regress-2002.js; pass-2002.js passes
        assertEquals(out, 1, out.split("(?m)^2002$", -1).length - 1);
    }

    @Test
    public void unknownBugIdIsReported() throws Exception {
        // The copier and both executors print the same message for an id the repository lacks;
        // each tool runs in its own JVM.
        for (Class<?> tool : new Class<?>[] { CommitedTestFilesCopier.class, FailingTestExecutor.class, RhinoFailingTestExecutor.class }) {
            String out = SampleRepository.runMain(root, tool, "repository.xml", "999");
            assertTrue(tool + ": " + out, out.contains("No bug with id 999 found in repository."));
        }
    }

    @Test
    public void affectedLinesAreTheChangedLinesOfThePreFixClass() throws Exception {
        String out = SampleRepository.runMain(root, BytecodeAffectedLinesComputer.class, "-bugId", "2002", "-repositoryFile",
                "repository.xml");

        assertTrue(out, out.endsWith("Parsing command line.\norg/mozilla/javascript/Sample.fixed(Ljava/lang/Object;)I: 10\n"));
    }

    @Test
    public void affectedMethodsAreThoseWhoseBytecodeDiffers() throws Exception {
        // the fixed file names are relative to the checkout root
        String out = SampleRepository.runMain(new File(root, "versions/2002/post-fix"), BytecodeAffectedMethodComputer.class,
                new File(root, "pre.jar").getPath(), new File(root, "post.jar").getPath(), new File(root, "repository.xml").getPath(),
                "2002");

        // Only fixed(Object) differs between pre.jar and post.jar; same(int) compiles to identical
        // bytecode, so it is not listed.
        assertEquals("org/mozilla/javascript/Sample.fixed(Ljava/lang/Object;)I", out.trim());
    }

    @Test
    public void testLocationsStayWithTheirBug() throws Exception {
        BugRepository repository = new BugRepository(RepositoryParser.parseRepository(new File(root, "repository.xml")));

        // </file> of the test location leaves the diff of the last fixed file alone
        assertTrue(repository.getBug("1001").getFixedFiles().get(2).getDiff().startsWith("120c120"));
        // bug 1001's test location does not leak into bug 2002's tests
        assertEquals("[mozilla/js/tests/js1_5/Regress/regress-2002.js(null), mozilla/js/tests/js1_5/Regress/pass-2002.js(null)]",
                repository.getBug("2002").getTestCases().toString());
    }
}
