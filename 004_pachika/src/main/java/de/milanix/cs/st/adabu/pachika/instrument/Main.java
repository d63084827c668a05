/*
 * Dumps the structure of the compiled class file named by the first argument. The bytes are read
 * and parsed into an ASM tree. For each method, its name is printed, followed by one tab-indented
 * line per instruction node giving that node's runtime class name.
 */
package de.milanix.cs.st.adabu.pachika.instrument;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;

public class Main {

    public static void main(String[] args) throws IOException {
        String fileName = args[0];
        File inputFile = new File(fileName);
        byte[] source = FileUtils.readFileToByteArray(inputFile);
        ClassReader cr = new ClassReader(source);
        ClassNode cn = new ClassNode();
        // Labels, line numbers and frames are nodes of their own in each instruction list, so they
        // show up in the listing beside real opcodes; EXPAND_FRAMES makes the frame nodes
        // uncompressed.
        cr.accept(cn, ClassReader.EXPAND_FRAMES);
        for (int i=0;i<cn.methods.size();i++) {
            MethodNode methodNode = (MethodNode) cn.methods.get(i);
            System.out.println(methodNode.name);
            InsnList instructions = methodNode.instructions;
            for (int j=0;j<instructions.size();j++) {
                AbstractInsnNode instruction = instructions.get(j);
                System.out.println("\t"+instruction.getClass().getName());
            }
        }
    }

}
