package de.milanix.cs.st.tautoko.examples;

import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Test suite of the example subject: one session, and authenticating before connecting.
 */
public class MyProtocolTest {

	@Test
	public void session() {
		MyProtocol protocol = new MyProtocol();
		protocol.connect();
		protocol.authenticate("user", "secret");
		protocol.quit();
	}

	@Test
	public void authenticateBeforeConnect() {
		MyProtocol protocol = new MyProtocol();
		try {
			protocol.authenticate("user", "secret");
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
