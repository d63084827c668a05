/*
 * Round-trips the three identifier maps through files in a temporary folder. Ids are handed out in
 * first-seen order from 0, and numbering continues after a load. Also checks that a
 * MethodIdentifier parsed with an explicit access number equals one constructed with it, and that
 * a FieldIdentifier parses its own string.
 */
package de.milanix.cs.st.adabu.util.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IdentifierMapsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final MethodIdentifier run = new MethodIdentifier("a/B", "run", "(I)V", 1);
	private final MethodIdentifier init = new MethodIdentifier("a/B", "<init>", "()V", 1);

	@Test
	public void identifierMapRoundTrip() throws Exception {
		IdentifierMap map = new IdentifierMap();
		assertEquals(0, map.getIdentifier(run));
		// Looking up by four separate parts gives the same kind of id as looking up a
		// MethodIdentifier: init is the second method, so it gets 1.
		assertEquals(1, map.getIdentifier("a/B", "<init>", "()V", 1));
		String file = new File(folder.getRoot(), "ids").getPath();
		map.save(file);
		IdentifierMap loaded = IdentifierMap.load(file);
		assertEquals(run, loaded.getMethodIdentifier(0));
		assertEquals(1, loaded.getIdentifier(init));
		// After loading, the next new method gets 2, right after the ids that were saved.
		assertEquals(2, loaded.getIdentifier(new MethodIdentifier("a/B.stop()V#1")));
	}

	@Test
	public void methodIdentifierMapGeneratorRoundTrip() throws Exception {
		MethodIdentifierMapGenerator map = new MethodIdentifierMapGenerator();
		map.add(7, run);
		// run was put at id 7 by hand, yet init still gets 0.
		assertEquals(0, map.getIdentifier(init));
		String file = new File(folder.getRoot(), "methods").getPath();
		map.save(file);
		MethodIdentifierMapGenerator loaded = MethodIdentifierMapGenerator.load(file);
		assertEquals(run, loaded.getMethodIdentifier(7));
		assertEquals(0, loaded.getIdentifier(init));
		// After loading, with ids 0 and 7 taken, the new method gets 8, one above the highest id
		// and not the free 1.
		assertEquals(8, loaded.getIdentifier(new MethodIdentifier("a/B.stop()V#1")));
	}

	@Test
	public void classIdentifierMapRoundTrip() throws Exception {
		ClassIdentifierMap map = new ClassIdentifierMap();
		assertEquals(0, map.getIdentifier("a/B"));
		assertEquals(1, map.getIdentifier("a/C"));
		// Asking again for a known class returns its existing id and hands out no new one.
		assertEquals(0, map.getIdentifier("a/B"));
		String file = new File(folder.getRoot(), "classes").getPath();
		map.save(file);
		ClassIdentifierMap loaded = ClassIdentifierMap.load(file);
		assertEquals("a/C", loaded.getClassName(1));
		assertEquals(2, loaded.getIdentifier("a/D"));
	}

	@Test
	public void methodIdentifierParsedWithAnotherAccessEqualsOneMadeWithIt() {
		assertEquals(new MethodIdentifier("a/B", "run", "(I)V", 9),
				MethodIdentifier.parseFromIdentifier("a/B.run(I)V#1", 9));
	}

	@Test
	public void fieldIdentifierParsesItsOwnString() {
		FieldIdentifier field = new FieldIdentifier("a/B", "x", "Ljava/lang/String;", true);
		FieldIdentifier parsed = FieldIdentifier.parseIdentifierFromString(field.toString());
		assertEquals(field, parsed);
		assertEquals("Ljava/lang/String;", parsed.getType());
		// This three-part string is expected to parse to null, unlike the string toString gives.
		assertNull(FieldIdentifier.parseIdentifierFromString("a/B%x%I"));
	}
}
