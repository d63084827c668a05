package de.milanix.cs.st.adabu.pachika.strategy;

import static org.junit.Assert.assertEquals;

import de.milanix.cs.st.adabu.core.CallStack;
import de.milanix.cs.st.adabu.core.InvokedMethod;
import de.milanix.cs.st.adabu.core.heappath.FieldAccess;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.heappath.ParameterAccess;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.pachika.FixRunner;
import de.milanix.cs.st.adabu.pachika.JavaClass;
import de.milanix.cs.st.adabu.pachika.Subject;
import de.milanix.cs.st.adabu.pachika.Violation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Opcodes;

/**
 * The fix pipeline on the subject: the failing run (subj.Main) passes the door in its start state,
 * the passing run (subj.Good) unlocks and opens it first. The strategy proposes the calls of the
 * passing run's path, and FixRunner keeps the candidate that makes subj.Main pass with the agent.
 */
public class MethodInsertionFixIT {

	private static final HeapPath STATE = new HeapPath(new FieldAccess(null, 1, new FieldIdentifier("subj/Door", "state",
	        "I", false), false));
	private static final MethodIdentifier ENTER = new MethodIdentifier("subj/Main", "enter", "(Lsubj/Door;)V",
	        Opcodes.ACC_STATIC);
	private static final HeapPath DOOR = new HeapPath(new ParameterAccess(null, ENTER, 0, 1));

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static TransitiveObjectState state(int value) {
		TransitiveObjectState state = new TransitiveObjectState(1);
		state.setFieldValue(STATE, new Value(value, "I"));
		return state;
	}

	private static MethodInvocation call(String name) {
		return new MethodInvocation(new MethodIdentifier("subj/Door", name, "()V", Opcodes.ACC_PUBLIC),
		        new HashSet<HeapPath>(), new HashSet<HeapPath>(), new CallStack(-1));
	}

	@Test(timeout = 120000)
	public void runnerKeepsTheCandidateThatMakesTheTestPass() throws Exception {
		File classes = Subject.compile(tmp.getRoot());
		TransitiveObjectModel passing = new TransitiveObjectModel("subj/Door", 1);
		passing.addTransition(state(0), state(1), call("unlock"));
		passing.addTransition(state(1), state(2), call("open"));
		passing.addTransition(state(2), state(2), call("pass"));
		TransitiveObjectModel failing = new TransitiveObjectModel("subj/Door", 1);
		MethodInvocation violated = call("pass");
		failing.addTransition(state(0), state(0), violated);
		Map<HeapPath, Value> expected = Collections.singletonMap(STATE, new Value(2, "I"));
		Violation violation = new Violation(violated, failing.getModel().getEdges().get(0), expected);

		List<JavaClass> fixes = new ViolatedPreconditionMethodInsertionStrategy().calculateFixes(ENTER,
		        Collections.singletonMap(violated, expected),
		        Collections.singletonMap(violated, Collections.singletonList(violation)), failing, passing, DOOR,
		        new ClassPathClassFileSource(classes.getPath()));
		// one candidate per line of enter: unlock and open before the call to pass, or after it
		assertEquals(2, fixes.size());

		List<JavaClass> candidates = new ArrayList<JavaClass>(fixes);
		// a candidate that does not compile, named as the one before it, must not count as a fix
		candidates.add(1, new JavaClass(fixes.get(0).getPackageName(), fixes.get(0).getClassName(), "class {"));
		assertEquals(Collections.singletonList(fixes.get(0)), runFixes(classes, candidates));
	}

	/** The return-default-value fix, a branch: enter returns while the door's key (it has none) reads null. */
	@Test(timeout = 120000)
	public void runnerKeepsTheReturnDefaultValueFix() throws Exception {
		File classes = Subject.compile(tmp.getRoot());
		MethodInvocation violated = call("pass");
		violated.getCallStack().push(new InvokedMethod(ENTER, -2, -1));
		violated.getCallStack().push(new InvokedMethod(violated.getIdentifier(), 1, 0));
		HeapPath key = new HeapPath(new FieldAccess(null, 1, new FieldIdentifier("subj/Door", "key",
		        "Ljava/lang/Object;", false), false));
		Violation violation = new Violation(violated, null, Collections.singletonMap(key, new Value(7,
		        "Ljava/lang/Object;")));
		List<JavaClass> fixes = new ViolatedPreconditionReturnDefaultValueStrategy().calculateFixes(ENTER, null,
		        Collections.singletonMap(violated, Collections.singletonList(violation)), null, null, DOOR,
		        new ClassPathClassFileSource(classes.getPath()));
		assertEquals(1, runFixes(classes, fixes).size());
	}

	/** FixRunner with subj.Main as the test: the candidates that make it pass. */
	private List<JavaClass> runFixes(File classes, List<JavaClass> candidates) throws Exception {
		File test = new File(tmp.getRoot(), "test.sh");
		Files.write(test.toPath(), ("exec '" + Subject.java() + "' \"$@\" -cp '" + classes + "' subj.Main\n")
		        .getBytes(StandardCharsets.UTF_8));
		return new FixRunner("sh " + test, tmp.getRoot(), tmp.newFolder("fixes"), candidates,
		        Subject.pachikaClassPath()).processFixes();
	}
}
