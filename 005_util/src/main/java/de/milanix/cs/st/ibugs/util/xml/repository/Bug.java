package de.milanix.cs.st.ibugs.util.xml.repository;

import de.milanix.cs.st.ibugs.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * A bug typically consists of several test cases and a number of
 * properties. The bug id is the main identifier of a bug and is used to
 * refer to it.
 */
public class Bug {


    /**
     * Key under which BugRepository stores this bug. It is set only in the constructor.
     */
    private String bugId;
    /** The test cases associated with this bug. */
    private Vector<TestCase> testCases;
    /** Additional bug properties, i.e., component, target milestone, etc. */
    private Properties properties;
    /** The files that changed/were added before the bug was finally fixed. */
    private Vector<FixedFileInformation> fixedFiles;
    /** A textual bug description summarizing the bug. */
    private String bugReport;
    /** The transaction id which contains this bug's fix */
    private int transactionId;

    /** A comparator which uses the transaction id to compare two bugs. */
    public static final Comparator<Bug> TRANSACTIONCOMPARATOR = new Comparator<Bug>() {
        @Override
        public int compare(final Bug one, final Bug two) {
            // Negative when the first bug has the smaller transaction id, which gives ascending
            // order.
            return one.getTransactionId() - two.getTransactionId();
        }
    };

    /**
     * Constructor that should be called when the next bug is observed within
     * the repository parsing process.
     * 
     * @param bugId
     *            The bug identifier.
     * @param transactionId
     *            The transaction id where this bug is fixed.
     */
    public Bug(final String bugId, final int transactionId) {
        this.bugId = bugId;
        this.transactionId = transactionId;

        this.testCases = new Vector<TestCase>();
        this.fixedFiles = new Vector<FixedFileInformation>();
        this.properties = new Properties();
    }

    /**
     * Adds a test case.
     * 
     * @param testCase
     *            The test case.
     */
    public void addTest(final TestCase testCase) {
        // There is no duplicate check, and insertion order is kept.
        this.testCases.add(testCase);
    }

    /**
     * Add a bug property, such as 'component', 'bug severity', etc.
     * 
     * @param name
     *            The property name.
     * @param value
     *            The property value.
     */
    public void addProperty(final String name, final String value) {
        // An existing name is overwritten. Because Properties is a Hashtable, a null name or value
        // throws NullPointerException.
        this.properties.setProperty(name, value);
    }


    /**
     * @return The additional bug properties as a mapping.
     */
    public Properties getProperties() {
        // Returns the live object, so changes made by callers affect this bug.
        return this.properties;
    }

    /**
     * @return The test cases observed for this bug.
     */
    public List<TestCase> getTestCases() {
        // Read-only view backed by the vector, so tests added later still show through.
        return Collections.unmodifiableList(testCases);
    }

    /**
     * @return The files that had changed/were added while fixing this bug.
     */
    public Vector<FixedFileInformation> getFixedFiles() {
        // Returns the internal vector itself. RepositoryParser uses it to set the diff of the last
        // added file.
        return fixedFiles;
    }

    /**
     * @return The fixed files whose names match /java$/ and not /test/,
     *         not /Test/ and not /testsrc/.
     */
    public Vector<FixedFileInformation> getAllNonTestJavaFiles() {
        Vector<FixedFileInformation> result = new Vector<FixedFileInformation>();
        for (FixedFileInformation fileInformation : this.fixedFiles) {
            String fileName = fileInformation.getFileName();
            // The checks are case-sensitive and apply to the whole path, so a directory name also
            // excludes the file. For example, "src/latest/Foo.java" is dropped because "latest"
            // contains "test".
            if (!fileName.endsWith(".java") || fileName.indexOf("test") != -1 || fileName.indexOf("Test") != -1
                    || fileName.indexOf("testsrc") != -1) {
                // nothing to do
            } else {
                // java-File and NOT test-File
                result.add(fileInformation);
            }
        }
        return result;
    }

    /**
     * @return The full qualified name of the non-test classes which
     *         changed during the bug fixing process.
     */
    public Vector<String> getChangedNonTestClassNames() {
        Vector<String> result = new Vector<String>();
        for (FixedFileInformation fileInformation : getAllNonTestJavaFiles()) {
            String fileName = fileInformation.getFileName();

            try {
                // Dots become slashes, so "a.b.C" becomes "a/b/C". Files whose class name cannot
                // be read are reported and left out, so the result can be shorter than the file
                // list.
                result.add(Util.getFullyQualifiedClassName(new File(fileName)).replace('.', '/'));
            } catch (IOException exception) {
                System.out.println("Unable to parse class name from file " + fileName + ". The file will be ignored.");
            }
        }
        return result;
    }


    /**
     * @return The bug report describing the bug.
     */
    public String getBugReport() {
        return bugReport;
    }

    /**
     * Sets the bug report for this bug.
     * 
     * @param bugReport
     *            The textual bug report.
     */
    public void setBugReport(final String bugReport) {
        this.bugReport = bugReport;
    }

    /**
     * @return A textual representation of this bug.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("Bug " + bugId + " (" + transactionId + ")\n");
        result.append(this.properties);
        result.append('\n');
        result.append(this.testCases);
        return result.toString();
    }

    /**
     * @return The id of the bug.
     */
    public String getBugId() {
        return bugId;
    }

    /**
     * @return The transaction id of the bug.
     */
    public int getTransactionId() {
        return transactionId;
    }

    /**
     * Adds a fixed file to this bug.
     * 
     * @param fileInformation
     *            The fixed file.
     */
    public void addFixedFile(final FixedFileInformation fileInformation) {
        fixedFiles.add(fileInformation);
    }

}
