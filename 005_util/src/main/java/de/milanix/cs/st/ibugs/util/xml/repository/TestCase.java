package de.milanix.cs.st.ibugs.util.xml.repository;

import java.io.Serializable;

/**
 * This class identifies the location of an observed JUnit test. Only the
 * Name of it is relevant to be able to run the test again.
 */
public class TestCase implements Serializable {


    private static final long serialVersionUID = -1982096729608869400L;

    /**
     * Either field can be null: fileName when a test has neither LOCATION nor file, and testName
     * when the test was built from the file attribute. toString then prints "null".
     */
    private String fileName;

    private String testName;

    /**
     * Constructs a new test case.
     * 
     * @param fileName
     *            The name of the Java file containing the test case.
     * @param testName
     *            The name of the test method.
     */
    public TestCase(final String fileName, final String testName) {
        this.fileName = fileName;
        this.testName = testName;
    }

    /**
     * @return The name of the Java file containing the test.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return The name of the test.
     */
    public String getTestName() {
        return testName;
    }

    /**
     * @return The textual description of this test case.
     */
    @Override
    public String toString() {
        return fileName + "(" + testName + ")";
    }
}
