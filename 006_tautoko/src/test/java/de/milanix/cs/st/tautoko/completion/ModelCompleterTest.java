package de.milanix.cs.st.tautoko.completion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;

import java.util.Random;

import org.junit.Test;
import org.objectweb.asm.tree.InsnList;

/**
 * How ModelCompleter reads the class it completes models for: the methods it may insert, and
 * where the receiver of a call is loaded.
 */
public class ModelCompleterTest {

	static final String DICE = "de/milanix/cs/st/tautoko/completion/ModelCompleterTest$Dice";
	static final MethodIdentifier TAKE = new MethodIdentifier(DICE, "take", "(Ljava/lang/Class;)V", 1);

	/** A model class whose superclass, a JDK class, is not on the application class path. */
	public static class Dice extends Random {
		public void take(Class<?> type) {
		}

		public void typed() {
			take(String.class);
		}
	}

	static ClassFileSource source() throws Exception {
		return new ClassPathClassFileSource(BasicModifierGeneratorTest.location(Dice.class));
	}

	@Test
	public void listsTheMethodsOfAClassWhoseSuperclassIsNotOnTheClassPath() throws Exception {
		assertTrue(ModelCompleter.getAllPublicNonStaticMethods(DICE, source()).contains(TAKE));
	}

	@Test
	public void findsTheReceiverLoadBeforeAClassLiteralArgument() throws Exception {
		InsnList instructions = ModelCompleter.getMethodInstructions(source(), new MethodIdentifier(DICE, "typed", "()V", 1));
		int call = ModelCompleter.getMethodCallPosition(0, instructions, TAKE);
		// ALOAD 0, LDC String.class, INVOKEVIRTUAL take
		assertEquals(call - 2, ModelCompleter.getThisLoadInstructionIndex(instructions, call, TAKE));
	}
}
