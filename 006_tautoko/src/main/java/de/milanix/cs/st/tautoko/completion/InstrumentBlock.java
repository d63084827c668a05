/*
 * Pairs generated statement strings with the instruction index after whose node generateClass
 * inserts them; the array is kept as passed.
 */
package de.milanix.cs.st.tautoko.completion;

public class InstrumentBlock {

	private int insertPosition;
	private String[] instructions;

	public InstrumentBlock(String[] instructions, int insertPosition) {
		this.instructions = instructions;
		this.insertPosition = insertPosition;
	}

	public int getInsertPosition() {
		return insertPosition;
	}

	public String[] getInstructions() {
		return instructions;
	}
}
