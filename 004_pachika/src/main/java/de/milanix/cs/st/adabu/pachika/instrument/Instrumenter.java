/*
 * Java agent entry point that loads a modifier class named by a system property, initializes it
 * and registers itself as a class file transformer. For each class being loaded, the modifier gets
 * the bytes first. Its output is returned, and optionally also printed as an ASM trace. Classes
 * the modifier declines are instead rewritten to public visibility by ClassVisibilityClassAdapter.
 * Any failure while loading the modifier or transforming a class prints the error and ends the
 * JVM. A main method runs the same transform offline on one class file.
 */
package de.milanix.cs.st.adabu.pachika.instrument;

import de.milanix.cs.st.adabu.pachika.IModifier;
import de.milanix.cs.st.adabu.pachika.MethodCallInjector;
import de.milanix.cs.st.adabu.util.asm.ASMUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.TraceClassVisitor;

public class Instrumenter implements ClassFileTransformer {

    public static final String PROP_CLASSNAME_MODIFIER = "adabu.modifier";
    public static final String PROP_DISPLAY = "adabu.display";

    private static Instrumenter singletonInstance;

    private IModifier modifier;

    private Instrumenter(IModifier modifier) {
        this.modifier = modifier;
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        // check java version
        String javaVersion = System.getProperty("java.version");
        // Finds the second dot so only major.minor is parsed: "1.5.0_22" gives 1.5 and exits,
        // "1.6.0_45" gives 1.6 and passes, and a version with fewer than two dots such as "17"
        // skips the check.
        int secondPointPos = javaVersion.indexOf('.', javaVersion.indexOf('.') + 1);
        // A version prefix that is not a number is ignored, and the agent starts anyway.
        try {
            if (secondPointPos != -1) {
                double javaVersionDouble = Double.valueOf(javaVersion.substring(0, secondPointPos));
                if (javaVersionDouble < 1.59) {
                    System.out.println("This tracer requires JRE >= 1.6, you are running " + javaVersion + ".");
                    System.exit(-1);
                }
            }
        } catch (NumberFormatException e) {
        }

        // init
        if (!System.getProperties().containsKey(PROP_CLASSNAME_MODIFIER)) {
            System.out.println("Property adabu.modifier not set. Please specifiy the fully qualified classname of a modifier.");
            System.exit(-1);
        } else {
            try {
                // The modifier needs a public no-argument constructor for newInstance. Its init
                // runs before the transformer is registered, so no class reaches an uninitialized
                // modifier.
                Class<?> modifierClass = Class.forName(System.getProperty(PROP_CLASSNAME_MODIFIER));
                IModifier modifier = (IModifier) modifierClass.newInstance();
                modifier.init();
                singletonInstance = new Instrumenter(modifier);
                inst.addTransformer(singletonInstance);
            } catch (Exception e) {
                System.out.println("An exception occured loading the modifier class:");
                System.out.println(e);
                e.printStackTrace();
                System.exit(-1);
            }
        }
    }

    /**
     * Copies the class through the visibility adapter with its default public modifiers.
     * COMPUTE_MAXS has the writer recompute each method's max stack and locals rather than reuse
     * the input's values.
     */
    private byte[] changeClassVisibilityToPublic(String className, byte[] classfileBuffer) {
        ClassReader classReader = new ClassReader(classfileBuffer);
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        ClassVisibilityClassAdapter adapter = new ClassVisibilityClassAdapter(classWriter);
        classReader.accept(adapter, 0);
        return classWriter.toByteArray();
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {
        try {
            // A null result means the modifier left the class alone, so the class is only made
            // public instead; the trace is printed only for modified classes. The JDK's own classes
            // (boot and platform loader) and class files ASM 3 cannot read pass through unchanged.
            byte[] result = modifier.transform(className, classfileBuffer);
            if (result != null) {
                if (System.getProperty(PROP_DISPLAY) != null) {
                    displayClass(result);
                }
            } else if (loader != null && loader != ClassLoader.getSystemClassLoader().getParent()
                    && ASMUtilities.isReadableByAsm3(classfileBuffer)) {
                result = changeClassVisibilityToPublic(className, classfileBuffer);
            }
            return result;
        } catch (Throwable e) {
            System.out.println("An exception occured instrumenting.");
            System.out.println(e);
            e.printStackTrace();
            System.exit(-1);
        }
        // Needed only for compilation, since the compiler cannot see that System.exit ends the
        // JVM.
        return null;
    }

    /**
     * Parses the given bytes again and prints them as ASM's textual listing on standard output.
     */
    private static void displayClass(byte[] result) {
        ClassReader classReader = new ClassReader(result);
        TraceClassVisitor traceVisitor = new TraceClassVisitor(new PrintWriter(System.out));
        classReader.accept(traceVisitor, 0);
    }

    public static void main(String[] args) throws IOException, IllegalClassFormatException {
        String fileName = "/Users/someuser/tmp/AbstractBindTest.class";

        File inputFile = new File(fileName);
        byte[] source = FileUtils.readFileToByteArray(inputFile);
        // Runs the transform offline with a MethodCallInjector as the modifier. The null loader
        // keeps the visibility fallback from running, so only the injector's own output is
        // printed.
        Instrumenter instrumenter = new Instrumenter(new MethodCallInjector());
        byte[] transformed = instrumenter.transform(null, "org/apache/mina/transport/AbstractBindTest", null, null, source);
        displayClass(transformed);
    }

}
