/*
 * Builds a call stack of enter and then pass and a Violation without a model edge. It asks the
 * return-default-value strategy for fixes to enter. Then it asks the same strategy for enter's
 * line positions and for the position of the call. This checks that the single fix targets the
 * instruction at enter's first line, before the call. The class files come from compiling the
 * subject into a temporary folder.
 */
package de.milanix.cs.st.adabu.pachika.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.core.CallStack;
import de.milanix.cs.st.adabu.core.InvokedMethod;
import de.milanix.cs.st.adabu.core.heappath.FieldAccess;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.heappath.ParameterAccess;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.pachika.JavaClass;
import de.milanix.cs.st.adabu.pachika.Subject;
import de.milanix.cs.st.adabu.pachika.Violation;
import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Opcodes;

public class ViolatedPreconditionReturnDefaultValueStrategyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** subj.Main.enter calls pass on its first line: the fix goes there, not after the call. */
	@Test
	public void fixesOnlyTheLinesUpToTheCall() throws Exception {
		ClassFileSource source = new ClassPathClassFileSource(Subject.compile(tmp.getRoot()).getPath());
		ViolatedPreconditionReturnDefaultValueStrategy strategy = new ViolatedPreconditionReturnDefaultValueStrategy();
		MethodIdentifier enter = new MethodIdentifier("subj/Main", "enter", "(Lsubj/Door;)V", Opcodes.ACC_STATIC);
		MethodIdentifier pass = new MethodIdentifier("subj/Door", "pass", "()V", Opcodes.ACC_PUBLIC);
		CallStack callStack = new CallStack(-1);
		callStack.push(new InvokedMethod(enter, -2, -1));
		// The stack has two frames, and getActiveMethod on it is later passed to find the call
		// inside enter.
		callStack.push(new InvokedMethod(pass, 1, 0));
		MethodInvocation violated = new MethodInvocation(pass, new HashSet<HeapPath>(), new HashSet<HeapPath>(), callStack);
		HeapPath key = new HeapPath(new FieldAccess(null, 1, new FieldIdentifier("subj/Door", "key",
		        "Ljava/lang/Object;", false), false));
		Map<HeapPath, Value> expected = Collections.singletonMap(key, new Value(7, "Ljava/lang/Object;"));
		Violation violation = new Violation(violated, null, expected);

		// Passes null for the expected-state map and for both models; the test shows one fix comes
		// out regardless.
		List<JavaClass> fixes = strategy.calculateFixes(enter, null,
		        Collections.singletonMap(violated, Collections.singletonList(violation)), null, null,
		        new HeapPath(new ParameterAccess(null, enter, 0, 1)), source);

		// enter has two lines, the one with door.pass() and the closing brace, so two positions
		// are expected.
		List<Integer> lines = strategy.getLineNumberPositions(enter, source);
		assertEquals(2, lines.size());
		int call = strategy.getMethodCallPosition(enter, callStack.getActiveMethod(), source);
		// Worked case: the first line's position comes before the call and the second comes after
		// it, so only the first lies up to the call.
		assertTrue(lines.get(0) < call && call < lines.get(1));
		assertEquals(1, fixes.size());
		// The fix's source must name the instruction at the first position, the one that sits
		// before the call.
		assertTrue(fixes.get(0).getContent().contains("instructions.get(" + lines.get(0) + ")"));
	}
}
