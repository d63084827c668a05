package de.milanix.cs.st.adabu.pachika.instrument;

import static org.junit.Assert.assertEquals;

import de.milanix.cs.st.adabu.pachika.MethodCallInjector;
import de.milanix.cs.st.adabu.pachika.Subject;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumenterIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** On JDK 17 the JDK's own classes, which a modifier leaves alone, load unchanged and the run completes. */
	@Test(timeout = 60000)
	public void classesTheModifierLeavesAloneLoadUnchanged() throws Exception {
		assertEquals("passed\nexit 0", run("subj.Good"));
	}

	/** A class with a lambda, which ASM 3 cannot read, loads unchanged too. */
	@Test(timeout = 60000)
	public void classesAsm3CannotReadLoadUnchanged() throws Exception {
		assertEquals("passed\nexit 0", run("subj.Lambda"));
	}

	private String run(String main) throws Exception {
		File classes = Subject.compile(tmp.getRoot());
		String pachika = Subject.pachikaClassPath();
		return Subject.run(tmp.getRoot(), Subject.java(), "-Xbootclasspath/a:" + pachika,
		        "-javaagent:" + System.getProperty("pachika.jar"),
		        "-D" + Instrumenter.PROP_CLASSNAME_MODIFIER + "=" + MethodCallInjector.class.getName(), "-cp",
		        classes.getPath(), main);
	}
}
