/*
 * Checks that getEffectOnStack gives 0 for INSTANCEOF, which pops one reference and pushes one
 * int.
 */
package de.milanix.cs.st.tautoko.completion;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.TypeInsnNode;

public class StackEffectsTest {

	@Test
	public void instanceofPopsAReferenceAndPushesAnInt() {
		assertEquals(0, StackEffects.getEffectOnStack(new TypeInsnNode(Opcodes.INSTANCEOF, "java/lang/String")));
	}
}
