/*
 * Compiles the subject, runs Main.main on Door.class with System.out captured and restored in
 * finally, and checks that the dump lists unlock followed by the class names of its first
 * instruction nodes, a label node and then a line-number node.
 */
package de.milanix.cs.st.adabu.pachika.instrument;

import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.pachika.Subject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dumpsTheInstructionsOfEachMethod() throws Exception {
		File door = new File(Subject.compile(tmp.getRoot()), "subj/Door.class");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Main.main(new String[] { door.getPath() });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("unlock\n\torg.objectweb.asm.tree.LabelNode\n\torg.objectweb.asm.tree.LineNumberNode\n"));
	}
}
