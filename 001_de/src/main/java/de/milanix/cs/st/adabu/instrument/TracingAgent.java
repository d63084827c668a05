package de.milanix.cs.st.adabu.instrument;

import de.milanix.cs.st.adabu.util.ObjectIdMapper;
import de.milanix.cs.st.adabu.util.asm.ASMUtilities;

import java.lang.adabu.Tracer;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * The agent of the tracer jar (Premain-Class). Its classes, ASM, adabu-core and the Tracer must be
 * on -Xbootclasspath/a, so that the Tracer is loaded by the boot loader.
 */
public class TracingAgent implements ClassFileTransformer {

	/**
	 * Internal class names matching this regular expression (as a whole) are not instrumented.
	 */
	public static final String PROP_EXCLUSION_PATTERN = "adabu.exclusionpattern";

	/**
	 * Property that defines if debug messages should be printed to standard out
	 */
	public static final String PROP_DEBUG = "adabu.debug";

	/**
	 * The agent itself and the Tracer with its helpers are never instrumented.
	 */
	private static final String[] OWN_PREFIXES = { "de/milanix/cs/st/adabu/instrument/",
			"java/lang/adabu/", "de/milanix/cs/st/adabu/util/ObjectIdMapper",
			"de/milanix/cs/st/adabu/util/collections/", "de/milanix/cs/st/adabu/collections/" };

	private final Pattern exclusionPattern;
	private final boolean debug;

	private TracingAgent(final Pattern exclusionPattern, final boolean debug) {
		this.exclusionPattern = exclusionPattern;
		this.debug = debug;
	}

	public static void premain(final String agentArgs, final Instrumentation inst) {
		// The mappers must be set before the first instrumented class runs.
		Tracer.classNameToIdMapper = new ObjectIdMapper<String>();
		Tracer.methodNameToIdMapper = new ObjectIdMapper<String>();
		Tracer.fieldNameToIdMapper = new ObjectIdMapper<String>();
		final String exclusion = System.getProperty(PROP_EXCLUSION_PATTERN);
		final Pattern pattern = exclusion == null || exclusion.length() == 0 ? null : Pattern
				.compile(exclusion);
		inst.addTransformer(new TracingAgent(pattern, "true".equals(System.getProperty(PROP_DEBUG))));
	}

	/**
	 * @return whether the class is rewritten to call the Tracer
	 */
	private boolean isTraced(final ClassLoader loader, final String className) {
		// The boot loader's classes are the JDK's own (and this agent's): ASM 3 cannot read them.
		if (loader == null || className == null) {
			return false;
		}
		for (final String prefix : OWN_PREFIXES) {
			if (className.startsWith(prefix)) {
				return false;
			}
		}
		return exclusionPattern == null || !exclusionPattern.matcher(className).matches();
	}

	@Override
	public byte[] transform(final ClassLoader loader, final String className,
			final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain,
			final byte[] classfileBuffer) throws IllegalClassFormatException {
		if (!isTraced(loader, className)) {
			return null;
		}
		try {
			return instrument(classfileBuffer);
		} catch (final Throwable ex) {
			// the class is loaded unchanged
			if (debug) {
				System.out.println("Not tracing " + className + ": " + ex);
			}
			return null;
		}
	}

	/**
	 * @return the rewritten class, or null for a class file ASM 3 cannot handle: newer than Java
	 *         8, with constants of Java 7 on (invokedynamic), or an interface (one with code cannot
	 *         become a Java 5 class file, and Java 6 on would need stack map frames, which ASM 3 does
	 *         not compute)
	 */
	private static byte[] instrument(final byte[] classBytes) {
		if (!ASMUtilities.isReadableByAsm3(classBytes)) {
			return null;
		}
		final ClassReader cr = new ClassReader(classBytes);
		if ((cr.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
			return null;
		}
		// ASM 3 writes every call but invokeinterface with a class method reference, which breaks
		// static and super calls of interface methods (Java 8): the adapter refuses them.
		final Set<String> interfaceOwners = new HashSet<String>();
		final char[] buffer = new char[classBytes.length];
		for (int i = 1; i < cr.readUnsignedShort(8); i++) {
			final int index = cr.getItem(i);
			if (index > 0 && classBytes[index - 1] == 11) {
				interfaceOwners.add(cr.readClass(index, buffer));
			}
		}
		// COMPUTE_MAXS recomputes max stack and locals for the inserted calls. Frames are dropped
		// and the class is marked as Java 5, whose verifier needs none.
		final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cr.accept(new TracingClassAdapter(cw, interfaceOwners), ClassReader.SKIP_FRAMES);
		return cw.toByteArray();
	}
}
