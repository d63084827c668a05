package driver;

/**
 * Compiled for Java 11: its string concatenation is an invokedynamic, which ASM 3 cannot read.
 */
public class Greeter {

	public static String greet(String name) {
		return "hello " + name;
	}
}
