/*
 * Writes a sample bug repository to disk for the tool tests and runs tool mains in child JVMs.
 * create writes repository.xml and build.xml and the pre-fix and post-fix trees of both bugs. It
 * also compiles the two Sample.java variants, packs them into pre.jar and post.jar, and copies the
 * jar named by the rhino.jar system property into bug 2002's post-fix tree. runMain starts a main
 * with the test class path in a chosen folder and returns what it printed; the tools read what
 * create wrote, so create runs first.
 */
package de.milanix.cs.st.ibugs.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

/**
 * Builds a small bug repository in a folder: repository.xml, build.xml and versions/<id>/pre-fix|post-fix.
 * Bug 1001 is an AspectJ-like bug (harness test in tests/ajcTests.xml), bug 2002 a Rhino-like one
 * (JavaScript tests run with the js.jar of its post-fix tree; Sample.java changed in line 10).
 */
public class SampleRepository {

    /**
     * Path relative to a version tree; it is used both in the diff entry of repository.xml and
     * when writing the pre-fix and post-fix sources.
     */
    static final String SAMPLE_SOURCE = "mozilla/js/rhino/src/org/mozilla/javascript/Sample.java";

    /**
     * Bug 1001 lists its files inside fixedFiles and adds a testsforfix block, while bug 2002 puts
     * file and test elements straight under bug. Diffs sit in the file text, with < and > escaped
     * as &lt; and &gt;.
     */
    static final String REPOSITORY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<repository name=\"sample\">\n"
            + "  <bug id=\"1001\" transactionid=\"10\">\n"
            + "    <property name=\"component\" value=\"Compiler\"/>\n"
            + "    <bugreport>Weaver throws NullPointerException</bugreport>\n"
            + "    <fixedFiles>\n"
            + "      <file name=\"org.aspectj/modules/tests/bugs/Npe.java\" state=\"changed\">1c1\n&lt; pre\n---\n&gt; post\n</file>\n"
            + "      <file name=\"org.aspectj/modules/tests/bugs/NpeTwo.java\" state=\"added\"></file>\n"
            + "      <file name=\"org.aspectj/modules/weaver/src/org/aspectj/weaver/Shadow.java\" state=\"changed\">120c120\n"
            + "&lt;     return x.foo();\n---\n&gt;     return x == null ? null : x.foo();\n</file>\n"
            + "    </fixedFiles>\n"
            + "    <testsforfix>\n"
            + "      <file LOCATION=\"tests/ajcTests.xml\">\n"
            + "        <test NAME=\"NPE in shadow\"/>\n"
            + "      </file>\n"
            + "    </testsforfix>\n"
            + "  </bug>\n"
            + "  <bug id=\"2002\" transactionid=\"20\">\n"
            + "    <file name=\"mozilla/js/tests/js1_5/Regress/regress-2002.js\" state=\"added\"></file>\n"
            + "    <file name=\"" + SAMPLE_SOURCE + "\" state=\"changed\">10c10\n"
            + "&lt; \t\treturn o.hashCode();\n---\n&gt; \t\treturn o == null ? 0 : o.hashCode();\n</file>\n"
            + "    <test file=\"mozilla/js/tests/js1_5/Regress/regress-2002.js\"/>\n"
            + "    <test file=\"mozilla/js/tests/js1_5/Regress/pass-2002.js\"/>\n"
            + "  </bug>\n"
            + "</repository>\n";

    /** gentestscript writes a runtest.xml that echoes the test it stands for. */
    static final String BUILD_XML = "<project name=\"sample\" default=\"gentestscript\">\n"
            + "  <target name=\"gentestscript\">\n"
            + "    <echo file=\"versions/${fixId}/${tag}/org.aspectj/modules/tests/runtest.xml\"><![CDATA[<project default=\"run\">\n"
            + "  <target name=\"run\"><echo message=\"ran '${testName}' of ${testFileName}\"/></target>\n"
            + "</project>\n"
            + "]]></echo>\n"
            + "  </target>\n"
            + "</project>\n";

    static String sample(String returnExpression) {
        return "package org.mozilla.javascript;\n\npublic class Sample {\n\n\tpublic int same(int a) {\n\t\treturn a + 1;\n\t}\n\n"
                + "\tpublic int fixed(Object o) {\n\t\treturn " + returnExpression + ";\n\t}\n}\n";
    }

    /** Writes the repository below root. */
    static void create(File root) throws IOException {
        write(root, "repository.xml", REPOSITORY);
        write(root, "build.xml", BUILD_XML);

        File pre1001 = new File(root, "versions/1001/pre-fix");
        File post1001 = new File(root, "versions/1001/post-fix");
        write(pre1001, "org.aspectj/modules/tests/bugs/Npe.java", "pre");
        write(post1001, "org.aspectj/modules/tests/bugs/Npe.java", "post");
        write(post1001, "org.aspectj/modules/tests/bugs/NpeTwo.java", "added");
        write(post1001, "org.aspectj/modules/weaver/src/org/aspectj/weaver/Shadow.java", "weaver");

        File pre2002 = new File(root, "versions/2002/pre-fix");
        File post2002 = new File(root, "versions/2002/post-fix");
        File preSource = write(pre2002, SAMPLE_SOURCE, sample("o.hashCode()"));
        File postSource = write(post2002, SAMPLE_SOURCE, sample("o == null ? 0 : o.hashCode()"));
        // Pre-fix classes land in the pre-fix tree's build/classes and post-fix classes in
        // post-classes at root; each set is then packed into its own jar.
        compile(preSource, new File(pre2002, "mozilla/js/rhino/build/classes"));
        File postClasses = new File(root, "post-classes");
        compile(postSource, postClasses);
        jar(new File(pre2002, "mozilla/js/rhino/build/classes"), new File(root, "pre.jar"));
        jar(postClasses, new File(root, "post.jar"));

        // Requires the rhino.jar system property: without it getProperty returns null and new
        // File(null) throws NullPointerException.
        FileUtils.copyFile(new File(System.getProperty("rhino.jar")), new File(post2002, "mozilla/js/rhino/build/rhino_ibugs/js.jar"));
        write(post2002, "mozilla/js/tests/js1_5/shell.js", "function check(ok) { if (!ok) { print('FAILED'); quit(1); } }\n");
        // check comes from shell.js and prints FAILED and quits with status 1 when its argument is
        // false. regress-2002.js fails and pass-2002.js passes, so only one test should be
        // reported.
        write(post2002, "mozilla/js/tests/js1_5/Regress/regress-2002.js", "check(1 + 1 == 3);\n");
        write(post2002, "mozilla/js/tests/js1_5/Regress/pass-2002.js", "check(1 + 1 == 2);\n");
    }

    /**
     * FileUtils.writeStringToFile creates missing parent folders and overwrites an existing file.
     */
    static File write(File directory, String name, String content) throws IOException {
        File file = new File(directory, name);
        FileUtils.writeStringToFile(file, content, "UTF-8");
        return file;
    }

    static void compile(File source, File outputDirectory) {
        outputDirectory.mkdirs();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Uses the JDK's system compiler, which getSystemJavaCompiler returns as null on a bare
        // JRE; a nonzero compiler status fails the test.
        assertTrue(compiler.run(null, null, null, "--release", "8", "-d", outputDirectory.getPath(), source.getPath()) == 0);
    }

    static void jar(File classesDirectory, File jarFile) throws IOException {
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile));
        try {
            for (File file : FileUtils.listFiles(classesDirectory, new String[] { "class" }, true)) {
                // Relativizing the file URIs gives entry names relative to the classes folder,
                // such as org/mozilla/javascript/Sample.class.
                String name = classesDirectory.toURI().relativize(file.toURI()).getPath();
                out.putNextEntry(new ZipEntry(name));
                out.write(FileUtils.readFileToByteArray(file));
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }

    /** Runs a main class in a new JVM with the test class path in the given folder; returns its output. */
    static String runMain(File workingDirectory, Class<?> mainClass, String... args) throws Exception {
        // surefire.test.class.path is used when Maven Surefire sets it, and the JVM's own class
        // path otherwise, so the child sees the same classes as the test.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), mainClass.getName()));
        command.addAll(Arrays.asList(args));
        File output = File.createTempFile("main", ".out");
        // stderr is merged into stdout and both go to a temp file, so the child never blocks on a
        // full pipe.
        Process process = new ProcessBuilder(command).directory(workingDirectory).redirectErrorStream(true)
                .redirectOutput(output).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // Kills the child if it outlived the 60 seconds; after a normal exit this has no effect.
        process.destroyForcibly();
        String out = FileUtils.readFileToString(output, (String) null);
        output.delete();
        // The timeout is asserted only after the output is read, so the failure message shows what
        // the child printed.
        assertTrue(mainClass + " did not end: " + out, ended);
        return out;
    }
}
