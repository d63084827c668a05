/*
 * Reads the bug repository XML with a streaming SAX parser and builds a list of Bug objects in
 * document order. ParseHandler works as a small state machine. Each bug element starts a new
 * current Bug, and later property, file, test and bugreport elements attach to it. A testsforfix
 * element changes file elements from fixed files into test locations until it closes. Character
 * text collects in a buffer that each file or bugreport start tag resets, and the end tag copies
 * it into the bug report or the last fixed file's diff.
 */
package de.milanix.cs.st.ibugs.util.xml.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class is used as the parser for the bug repository xml file.
 */
public class RepositoryParser {

    /**
     * One handler serves one parse; its bug list is handed out as the result.
     */
    private static class ParseHandler extends DefaultHandler {
        private static final int ST_DEFAULT = 1;

        private static final int ST_COMMITED_TESTS = 2;

        /**
         * Decides whether a file element names a fixed file or a test location.
         */
        private int state = ST_DEFAULT;

        private Vector<Bug> bugs = null;

        /**
         * The current bug. Property, file and test elements must follow a bug start tag, since
         * they are added to it.
         */
        private Bug bug = null;

        /**
         * Null until the first file or bugreport element, so any text before that is dropped.
         * After that it keeps collecting until the next reset.
         */
        private StringBuffer content;

        /**
         * Cleared at each bug, so a bug never picks up the test location of a previous one.
         */
        private String testLocation;

        public ParseHandler() {
            bugs = new Vector<Bug>();
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
                throws SAXException {
            if (localName.equals("bug")) {
                String bugId = attributes.getValue("id");
                // A missing or non-numeric transactionid makes parseInt throw a
                // NumberFormatException, which ends the parse.
                int transactionId = Integer.parseInt(attributes.getValue("transactionid"));
                bug = new Bug(bugId, transactionId);
                testLocation = null;
                bugs.add(bug);
            } else if (localName.equals("property")) {
                // Line 1: <property name="product" value="ORM" />
                bug.addProperty(attributes.getValue("name"), attributes.getValue("value"));
            } else if (localName.equals("file")) {
                content = new StringBuffer();
                if (state == ST_DEFAULT) {
                    // a file changed or added by the fix
                    if (attributes.getValue("name") != null) {
                        String fileName = attributes.getValue("name");
                        // Any state value other than "changed" records the file as added. A
                        // missing state attribute throws.
                        boolean isChanged = attributes.getValue("state").equals("changed");
                        if (isChanged) {
                            bug.addFixedFile(FixedFileInformation.createChangedFile(fileName));
                        } else {
                            bug.addFixedFile(FixedFileInformation.createAddedFile(fileName));
                        }
                    }
                } else if (state == ST_COMMITED_TESTS) {
                    // remember the location of the following test cases
                    testLocation = attributes.getValue("LOCATION");
                }
            } else if (localName.equals("bugreport")) {
                content = new StringBuffer();
            } else if (localName.equals("testsforfix")) {
                state = ST_COMMITED_TESTS;
            } else if (localName.equals("test")) {
                // Example: with no current location, a test element that has file="FooTest.java"
                // becomes TestCase("FooTest.java", null), whose name is null.
                TestCase testCase = new TestCase(testLocation, attributes.getValue("NAME"));
                if (testLocation == null && attributes.getValue("file") != null) {
                    testCase = new TestCase(attributes.getValue("file"), null);
                }

                bug.addTest(testCase);
            }
        }

        @Override
        public void characters(final char[] ch, final int start, final int length) {
            // Text may come in several calls for one element, so it is appended rather than
            // assigned.
            if (content != null) {
                content.append(ch, start, length);
            }
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) {
            if (localName.equals("bugreport")) {
                assert (content != null) : "Error at end of element " + localName;
                // This holds all text seen since the bugreport start tag, including the text of
                // any nested elements.
                bug.setBugReport(content.toString());
            } else if (localName.equals("testsforfix")) {
                state = ST_DEFAULT;
            } else if (localName.equals("file") && state == ST_DEFAULT && bug.getFixedFiles().size() > 0) {
                // The text goes to the most recently added fixed file. A fixed-file element
                // without a name adds none, and therefore sets that earlier file's diff.
                bug.getFixedFiles().get(bug.getFixedFiles().size() - 1).setDiff(content.toString());
            }
        }
    }


    public static Vector<Bug> parseRepository(final File repositoryFile) throws IOException, SAXException {

        // Uses the platform's default SAX driver.
        XMLReader parser = XMLReaderFactory.createXMLReader();
        // do not resolve external entities
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        ParseHandler handler = new ParseHandler();
        // Only a content handler is set, so no custom handling is registered for parse errors.
        parser.setContentHandler(handler);

        FileInputStream in = new FileInputStream(repositoryFile);
        try {
            // Closes the stream even if parsing throws.
            parser.parse(new InputSource(in));
        } finally {
            in.close();
        }
        // Holds one entry for each bug element, in document order, and the same id can appear
        // twice.
        return handler.bugs;
    }



}
