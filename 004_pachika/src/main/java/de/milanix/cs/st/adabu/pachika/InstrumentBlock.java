package de.milanix.cs.st.adabu.pachika;

/**
 * Stores an instrument block.
 *
 */
public class InstrumentBlock {

	/**
	 * insertPosition indexes the target method's original instruction list. The instructions array
	 * is stored and returned as given, without a copy.
	 */
	private int insertPosition;
	private String[] instructions;
	
	public InstrumentBlock(String[] instructions, int insertPosition) {
		this.instructions = instructions;
		this.insertPosition = insertPosition;
	}

	/**
	 * @return the insertPosition
	 */
	public int getInsertPosition() {
		return insertPosition;
	}
	/**
	 * @return the instructions
	 */
	public String[] getInstructions() {
		return instructions;
	}
}
