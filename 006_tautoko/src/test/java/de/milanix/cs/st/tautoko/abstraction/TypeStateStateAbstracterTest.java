package de.milanix.cs.st.tautoko.abstraction;

import static org.junit.Assert.assertEquals;

import de.milanix.cs.st.adabu.core.heappath.FieldAccess;
import de.milanix.cs.st.adabu.core.heappath.HeapPath;
import de.milanix.cs.st.adabu.core.state.Value;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectModel;
import de.milanix.cs.st.adabu.trans.model.TransitiveObjectState;
import de.milanix.cs.st.adabu.util.asm.FieldIdentifier;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;

import org.junit.Test;

/**
 * The abstraction keeps the values of int fields that are only ever assigned constants and
 * abstracts the others, for objects of the fixture classes.
 */
public class TypeStateStateAbstracterTest {

	static final String FIXTURE = "de/milanix/cs/st/tautoko/abstraction/AbstractionFixture$";

	/** The abstract value of state, declared in declaringClass, at 7 in an object of modelClass. */
	static Object abstractState(String modelClass, String declaringClass) throws Exception {
		HeapPath path = new HeapPath(new FieldAccess(null, 1, new FieldIdentifier(FIXTURE + declaringClass, "state", "I",
				false), false));
		TransitiveObjectState state = new TransitiveObjectState(1);
		state.setFieldValue(path, new Value(7, "I"));
		TransitiveObjectModel model = new TransitiveObjectModel(FIXTURE + modelClass, 1);
		model.setStartingState(state);
		ClassPathClassFileSource source = new ClassPathClassFileSource(AbstractionFixture.class.getProtectionDomain()
				.getCodeSource().getLocation().getPath());
		return new TypeStateStateAbstracter(model, source).createAbstractModel().getStartingState().getFieldValue(path)
				.getData();
	}

	@Test
	public void keepsAFieldAssignedSmallConstants() throws Exception {
		assertEquals(7, abstractState("Literals", "Literals"));
	}

	@Test
	public void abstractsAnInheritedFieldASubclassAssignsAVariable() throws Exception {
		assertEquals("positive", abstractState("Sub", "Base"));
	}
}
