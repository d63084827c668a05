/*
 * Drives BasicModifierGenerator end to end on SuppressionFixture. It finds the record call in
 * first and second and adds a suppression block for each. It then writes and compiles the
 * generated class through VerifierTester, loads it as an IModifier and rewrites the fixture's
 * bytecode. The rewritten class is defined in a separate loader, both methods run, and the static
 * calls counter must stay 0.
 */
package de.milanix.cs.st.tautoko.completion;

import static org.junit.Assert.assertEquals;

import de.milanix.cs.st.adabu.trans.model.MethodInvocation;
import de.milanix.cs.st.adabu.util.asm.ASMTreeUtilities;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;
import de.milanix.cs.st.tautoko.instrument.IModifier;
import de.milanix.cs.st.tautoko.verify.VerifierTester;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * A generated modifier, compiled and applied the way VerifierTester does it, suppresses a call
 * with a long argument in two methods of one class.
 */
public class BasicModifierGeneratorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Path of the class-path entry, a folder or a jar, that loaded the given class; it serves both
	 * as the fixture source and in the compile class path.
	 */
	static String location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation().getPath();
	}

	@Test
	public void suppressesCallsInEveryMethodOfAClass() throws Exception {
		String fixture = "de/milanix/cs/st/tautoko/completion/SuppressionFixture";
		String classPath = location(SuppressionFixture.class);
		ClassFileSource source = new ClassPathClassFileSource(classPath);
		// (JI)V matches record(long, int), the call with a long argument that gets suppressed.
		MethodIdentifier record = new MethodIdentifier(fixture, "record", "(JI)V", 1);
		MethodInvocation invocation = new MethodInvocation(record, null, null, null);

		BasicModifierGenerator generator = new BasicModifierGenerator(ModelCompleter.INSERT_MODIFIERCLASS);
		for (String method : new String[] { "first", "second" }) {
			MethodIdentifier caller = new MethodIdentifier(fixture, method, "()V", 1);
			// Finds the first record call from instruction 0 in each caller; second passes its int
			// from a local variable, first passes a constant.
			int position = ModelCompleter.getMethodCallPosition(0, ModelCompleter.getMethodInstructions(source, caller), record);
			generator.addSupressMethodCallBlock(caller, invocation, position, "suppress record");
		}

		JavaClass javaClass = generator.generateClass();
		File tmp = folder.getRoot();
		File javaFile = VerifierTester.writeJavaClass(javaClass, tmp);
		String compileClassPath = location(IModifier.class) + ":" + location(ASMTreeUtilities.class) + ":"
				+ location(ClassWriter.class) + ":" + location(ClassNode.class);
		assertEquals(0, VerifierTester.compileClasses(Collections.singletonList(javaFile), tmp, compileClassPath).getResult());
		VerifierTester tester = new VerifierTester(null, tmp, null, null, classPath, compileClassPath, null, null, 2,
				null, 0, null, null, false, false);
		IModifier modifier = tester.loadModifier(new File(javaFile.getPath().replace(".java", ".class")),
				javaClass.getPackageName() + "." + javaClass.getClassName());
		final byte[] modified = tester.modifyClasses(modifier, source, Collections.singleton(fixture)).get(fixture);

		// A loader with no parent defines the fixture from the modified bytes instead of loading
		// the original from the class path, so calls is this copy's own static field.
		Class<?> modifiedClass = new ClassLoader(null) {
			@Override
			protected Class<?> findClass(String name) {
				return defineClass(name, modified, 0, modified.length);
			}
		}.loadClass(fixture.replace('/', '.'));
		Object instance = modifiedClass.newInstance();
		modifiedClass.getMethod("first").invoke(instance);
		modifiedClass.getMethod("second").invoke(instance);
		// calls stays 0 only if both record calls were removed, since record increments it.
		assertEquals(0, modifiedClass.getField("calls").getInt(null));
	}
}
