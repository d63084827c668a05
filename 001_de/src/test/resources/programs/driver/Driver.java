package driver;

import de.milanix.cs.st.tautoko.examples.MyProtocol;

/**
 * Drives MyProtocol through its transitions, one of them refused with an exception.
 */
public class Driver {

	public static void main(String[] args) {
		// calls to java/lang/String* have no call site id
		String user = "User".toLowerCase();
		MyProtocol protocol = new MyProtocol();
		protocol.connect();
		protocol.authenticate(user, "secret");
		protocol.quit();
		try {
			protocol.authenticate(user, "secret");
		} catch (IllegalStateException e) {
			System.out.println("refused: " + e.getClass().getName());
		}
		System.out.println(Greeter.greet("world") + " " + Sorter.sorted("a", "b"));
	}
}
