package de.milanix.cs.st.tautoko.instrument;

import de.milanix.cs.st.adabu.util.asm.ASMUtilities;

import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.TraceClassVisitor;

public class Instrumenter implements ClassFileTransformer {

    /**
     * Property defining the classname of the modifier which is loaded at the beginning.
     */
    public static final String PROP_CLASSNAME_MODIFIER = "adabu.modifier";
    /**
     * Property that defines if transformed bytecode should shown at standard out. (for debugging)
     */
    public static final String PROP_DISPLAY = "adabu.display";
    
    /**
     * Property that defines if debug messages should be printed to standard out
     */
    public static final String PROP_DEBUG = "adabu.debug";
    
    private static Instrumenter singletonInstance;
    private static boolean debug = false;
    private IModifier modifier;

    private Instrumenter(final IModifier modifier) {
        this.modifier = modifier;
    }
    
    
    public static void premain(final String agentArgs, final Instrumentation inst) {
        
        final String javaVersion = System.getProperty("java.version");
        // Finds the second '.', so "1.6.0_20" gives "1.6", which passes, while "1.5.0" gives
        // "1.5", which exits. A version with fewer than two dots skips the check.
        final int pos = javaVersion.indexOf('.', javaVersion.indexOf('.') + 1);
       try {
            if (pos != -1) {
                final double v = Double.valueOf(javaVersion.substring(0, pos));
                if (v < 1.59) {
                    System.out.println("This tracer requires JRE >= 1.6, you are running " + javaVersion + ".");
                    System.exit(-1);
                }
            }
        } catch (final NumberFormatException e) {
            // version not parseable, go on
        }
        
        if (!System.getProperties().containsKey(PROP_CLASSNAME_MODIFIER)) {
            System.out.println("Property " + PROP_CLASSNAME_MODIFIER + " not set. "
                    + "Please specifiy the fully qualified classname of a modifier.");
            System.exit(-1);
        } else {
            try {
                // Debug output is enabled only when the value is exactly "true".
                if (System.getProperty(PROP_DEBUG) != null) {
                    if (System.getProperty(PROP_DEBUG).equals("true")) {
                        debug = true;
                    }
                }
                
                final Class<?> modifierClass = Class.forName(System.getProperty(PROP_CLASSNAME_MODIFIER));
                
                // The modifier class needs an accessible no-argument constructor. Any failure
                // while loading or initializing it ends the JVM.
                final IModifier modifier = (IModifier) modifierClass.newInstance();

                // init runs before the transformer is registered, so transform never sees an
                // uninitialized modifier.
                modifier.init();
                singletonInstance = new Instrumenter(modifier);
                inst.addTransformer(singletonInstance);
            } catch (final Exception ex) {
                System.out.println("An exception occured loading the modifier class:");
                System.out.println(ex);
                ex.printStackTrace();
                System.exit(-1);
            }
        }

    }
    
    /**
     * Class visibility of classes need to be public. Otherwise (non-public) instrumentation
     * methods may not be called.
     * 
     * @param name
     * @param b
     * @return 
     */
    private byte[] changeClassVisibilityToPublic(final String name, final byte[] b) {
        //change visibility of class to 'public'
        final ClassReader cr = new ClassReader(b);
        // COMPUTE_MAXS recomputes max stack and locals after the access flags are rewritten.
        final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        final ClassVisibilityClassAdapter ca = new ClassVisibilityClassAdapter(cw);
        cr.accept(ca, 0);
       
        return cw.toByteArray();
    }

    @Override
    public byte[] transform(final ClassLoader loader, final String className,    
            final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, 
            final byte[] classfileBuffer) throws IllegalClassFormatException {
        try {
            byte[] transformed = modifier.transform(className, classfileBuffer);
                       
            if (transformed != null) {
                // Any value of the property turns on the bytecode dump, even "false".
                if (System.getProperty(PROP_DISPLAY) != null) {
                    displayClass(transformed);    
                }
            } else if (loader != null && loader != ClassLoader.getSystemClassLoader().getParent()
                    && ASMUtilities.isReadableByAsm3(classfileBuffer)) {
                //if class should not be instrumented, fix its visibility to public if
                //it is not. The JDK's own classes (boot and platform loader) and class
                //files ASM 3 cannot read pass through unchanged.
                transformed = changeClassVisibilityToPublic(className, classfileBuffer);
            }
            
            return transformed;
        } catch (final Throwable ex) {
            System.out.println("An exception occured instrumenting: " + ex);
            ex.printStackTrace();
            //disable further instrumentation by JVM
            //TODO: exit nicely
            try {
                // The pause lets the stack trace be written out before the JVM exits.
                Thread.sleep(500);
            } catch (final InterruptedException intEx) {
            }
            System.exit(-1);
        }
        // Needed only to compile; the compiler does not know that System.exit never returns.
        return null;
    }

    private static void displayClass(final byte[] newClass) {
        final ClassReader r = new ClassReader(newClass);
        final TraceClassVisitor v = new TraceClassVisitor(new PrintWriter(System.out));
        r.accept(v, 0);
    }

}
