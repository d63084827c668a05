/*
 * Checks that FixRunner keeps only the candidate class that compiles. Both candidates share
 * package p and name Fix, and the test command true always passes, so the result must list just
 * the compiling one.
 */
package de.milanix.cs.st.tautoko.completion;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixRunnerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aFixThatDoesNotCompileIsNotKept() throws Exception {
		JavaClass compiles = new JavaClass("p", "Fix", "package p;\npublic class Fix {}\n");
		JavaClass broken = new JavaClass("p", "Fix", "package p;\npublic class Fix {\n");
		// a test command that passes, whatever the fix does
		FixRunner runner = new FixRunner("true", folder.getRoot(), folder.newFolder("fixes"), Arrays.asList(compiles, broken), ".");
		assertEquals(Collections.singletonList(compiles), runner.processFixes());
	}
}
