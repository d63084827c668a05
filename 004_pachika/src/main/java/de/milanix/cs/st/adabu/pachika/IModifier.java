package de.milanix.cs.st.adabu.pachika;

/**
 * Interface for transformations/modifiers to be used for instrumentation.
 *
 */
public interface IModifier {

	/**
	 * transform receives class names in slash-separated internal form, as the generated modifiers
	 * compare against.
	 */
	public void init() throws Exception;
	public byte[] transform(String className, byte[] bytes);
}
