/*
 * Rewrites each visited class header so it carries no private or protected flag but does carry the
 * given modifier bits, public by default, before passing the header on to the next visitor. A
 * small main prints an access value in binary before and after the same masking.
 */
package de.milanix.cs.st.adabu.pachika.instrument;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class ClassVisibilityClassAdapter extends ClassAdapter implements Opcodes {

    private int modifiers;
    /**
     * Keeps every bit except the sign bit and the private and protected flags, so the later OR
     * adds the given modifiers to an access value already stripped of those two visibility flags.
     */
    private static final int CLEAR_MASK = 0x7FFFFFFF &~ACC_PRIVATE &~ACC_PROTECTED;

    public ClassVisibilityClassAdapter(ClassVisitor parent) {
        this(parent, ACC_PUBLIC);
    }

    public ClassVisibilityClassAdapter(ClassVisitor parent, int modifiers) {
        super(parent);
        this.modifiers = modifiers;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // clear private and protected modifiers
        access &= CLEAR_MASK;
        // set given modifier
        access |= modifiers;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    /**
     * Prints the value in binary, then applies the mask and adds ACC_PUBLIC just as visit does,
     * and prints it again so the changed bits can be compared.
     */
    public static void main(String[] args) {
        int access =5156;
        System.out.println(Integer.toBinaryString(access));
        access &= CLEAR_MASK; // clears ACC_PRIVATE and ACC_PROTECTED flags
        access |= ACC_PUBLIC; // sets ACC_PUBLIC flag (1)
        System.out.println(Integer.toBinaryString(access));
    }

}
