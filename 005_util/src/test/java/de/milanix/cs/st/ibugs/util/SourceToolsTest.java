/*
 * Checks source-level helpers: CompilationUnitParser on small sources written to a temporary
 * folder, Util.getFullyQualifiedClassName and DeleteMe.main. Each parser test writes one file
 * whose line numbers are marked in trailing comments. It then compares class names, nesting, and
 * begin and end lines with what parseFile reports, often through the toString forms of ClassInfo
 * and MethodInfo.
 */
package de.milanix.cs.st.ibugs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.ibugs.util.affectedmethods.parser.CompilationUnitParser;
import de.milanix.cs.st.ibugs.util.affectedmethods.parsermodel.ClassInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SourceToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parserFindsClassesAndMethodsWithTheirLines() throws Exception {
        File source = SampleRepository.write(folder.getRoot(), "Outer.java", "package p.q;\n" // 1
                + "public class Outer {\n" // 2
                + "    void run(String s, int n) {\n" // 3
                + "    }\n" // 4
                + "    static class Inner {\n" // 5
                + "        int get() {\n" // 6
                + "            return 1;\n" // 7
                + "        }\n" // 8
                + "    }\n" // 9
                + "}\n");

        List<ClassInfo> classes = CompilationUnitParser.parseFile(source).getClasses();

        // Classes come in the order of their opening lines, outer before inner, and a nested name
        // joins its outer name with $ as in class files.
        assertEquals(2, classes.size());
        assertEquals("p.q.Outer", classes.get(0).getName());
        assertEquals(2, classes.get(0).getBeginLine());
        assertEquals(10, classes.get(0).getEndLine());
        assertEquals("p.q.Outer$Inner", classes.get(1).getName());
        // each method goes to the innermost class around it
        assertEquals(1, classes.get(0).getMethods().size());
        assertEquals(3, classes.get(0).getMethods().get(0).getBeginLine());
        assertEquals(4, classes.get(0).getMethods().get(0).getEndLine());
        assertEquals(6, classes.get(1).getMethods().get(0).getBeginLine());
        assertEquals(8, classes.get(1).getMethods().get(0).getEndLine());
        // Util.getFullyQualifiedClassName yields the same dotted name as the parser's first class.
        assertEquals("p.q.Outer", Util.getFullyQualifiedClassName(source));
    }

    @Test
    public void parserKeepsArrayDimensionsOfParameters() throws Exception {
        File source = SampleRepository.write(folder.getRoot(), "Arrays.java", "class Arrays {\n" // 1
                + "    void run(int[] a, String s[], Object... o) {}\n" // 2
                + "}\n");

        ClassInfo arrays = CompilationUnitParser.parseFile(source).getClasses().get(0);

        // int[], the C-style String s[] and the varargs Object... all come out as one-dimensional
        // arrays, and a method written on one line begins and ends on that line.
        assertEquals("[MethodInfo run(int[], String[], Object[]) [2:2]]", arrays.getMethods().toString());
    }

    @Test
    public void parserRecordsEnumsAsClasses() throws Exception {
        File source = SampleRepository.write(folder.getRoot(), "Color.java", "package p;\n" // 1
                + "public enum Color {\n" // 2
                + "    RED;\n" // 3
                + "    int code() { return 0; }\n" // 4
                + "    enum Shade {\n" // 5
                + "        DARK;\n" // 6
                + "        void dim() {}\n" // 7
                + "    }\n" // 8
                + "}\n");

        List<ClassInfo> classes = CompilationUnitParser.parseFile(source).getClasses();

        // Enums count as classes, the nested one included, and a constant such as RED adds no
        // method.
        assertEquals("[ClassInfo p.Color [2:9], ClassInfo p.Color$Shade [5:8]]", classes.toString());
        assertEquals("[MethodInfo code() [4:4]]", classes.get(0).getMethods().toString());
        assertEquals("[MethodInfo dim() [7:7]]", classes.get(1).getMethods().toString());
    }

    @Test
    public void parserNamesClassesOfTheDefaultPackageAndDeeplyNestedOnes() throws Exception {
        File source = SampleRepository.write(folder.getRoot(), "Top.java", "public class Top {\n" // 1
                + "    class A {\n" // 2
                + "        class B {\n" // 3
                + "        }\n" // 4
                + "    }\n" // 5
                + "}\n");

        // Without a package the name is just Top, and each level of nesting adds one $ segment.
        assertEquals("[ClassInfo Top [1:6], ClassInfo Top$A [2:5], ClassInfo Top$A$B [3:4]]",
                CompilationUnitParser.parseFile(source).getClasses().toString());
    }

    @Test
    public void deleteMePrintsItsGcdComparison() {
        // System.out is swapped for a buffer while DeleteMe.main runs and is restored in finally,
        // so a main that throws still leaves later tests printing to the real stream.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            DeleteMe.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertTrue(out.toString().contains("i: 7 j: 5 gcd: 1 gcd_buggy: 7"));
        assertTrue(out.toString().contains("i: 4 j: 7 gcd: 1 gcd_buggy: 2"));
    }
}
