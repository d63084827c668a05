package de.milanix.cs.st.tautoko.instrument;

/**
 * Modifier interface to intercept all classes loaded by the (Java VM) ClassLoader.
 *
 */
public interface IModifier {
    
    /**
     * This method is called before all other methods of the modifier when
     * {@link Instrumenter#premain(String, java.lang.instrument.Instrumentation)} 
     * is called. It is used to initialize or bootstrap components. 
     * 
     * @throws Exception optional
     */
    void init() throws Exception;
    
    /**
     * This method makes it possible to change the content of a class that
     * is loaded by the ClassLoader.
     * <strong>Classes are <strong>not</strong> instrumented by default if
     * this method returns null. </strong>
     * 
     * @param fullyQualifiedClassname name of the class to transform
     * @param bytecode the bytecode of the class
     * @return the instrumented class bytes. <code>null</code> if no instrumentation is needed.
     */
    byte[] transform(String fullyQualifiedClassname, byte[] bytecode);
    
}
