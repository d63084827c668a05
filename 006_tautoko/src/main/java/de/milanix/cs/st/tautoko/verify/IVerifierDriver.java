package de.milanix.cs.st.tautoko.verify;

import de.milanix.cs.st.adabu.util.Pair;
import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.ibugs.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Runs a verifier on test classes or test methods against one specification. Returns the execution
 * result together with the violations parsed from its output.
 */
public interface IVerifierDriver {

	/***
	 * Tests the verifier on a number of classes in a given class path with a
	 * given spec
	 * 
	 * @param classNames
	 * @param classPath
	 * @param spec
	 * @param tmpDirectory
	 * @return
	 */
	public abstract Pair<Util.ExecutionResult, List<Violation>> testVerifierOnClasses(
			Collection<String> classNames, String classPath, String spec,
			File tmpDirectory) throws IOException;

	/***
	 * Tests the verifier on a number of test methods in a given class path with
	 * a given spec
	 * 
	 * @param methods
	 * @param classPath
	 * @param spec
	 * @param tmpDirectory
	 * @return
	 * @throws IOException
	 */
	public abstract Pair<Util.ExecutionResult, List<Violation>> testVerifierOnMethods(
			Collection<MethodIdentifier> methods, String classPath,
			String spec, File tmpDirectory) throws IOException;

}
