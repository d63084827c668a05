package de.milanix.cs.st.tautoko.verify;

import java.io.Serializable;

/**
 * A violation reported by a verifier: the class (slash form) and the source line where it was
 * found, and the level the verifier gave it.
 */
public class Violation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String className;
	private int lineNumber;
	private String level;

	public Violation(String className, int lineNumber) {
		this.className = className;
		this.lineNumber = lineNumber;
	}

	public String getClassName() {
		return className;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Violation)) {
			return false;
		}
		Violation other = (Violation) o;
		return className.equals(other.className) && lineNumber == other.lineNumber
				&& (level == null ? other.level == null : level.equals(other.level));
	}

	@Override
	public int hashCode() {
		return (className.hashCode() * 31 + lineNumber) * 31 + (level == null ? 0 : level.hashCode());
	}
}
