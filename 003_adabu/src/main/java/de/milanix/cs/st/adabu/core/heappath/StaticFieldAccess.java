package de.milanix.cs.st.adabu.core.heappath;

import de.milanix.cs.st.adabu.util.asm.MyType;

/**
 * The static context (the pseudo-object -2 whose fields are the static fields); the following
 * field access names the static field.
 */
public class StaticFieldAccess extends AbstractHeapPathElement {

	private static final long serialVersionUID = -8171407957484398716L;

	public StaticFieldAccess(AbstractHeapPathElement next) {
		super(next);
	}

	@Override
	public MyType getType() {
		return new MyType("Ljava/lang/reflect/STATIC;");
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof StaticFieldAccess;
	}

	@Override
	public int hashCode() {
		return 7;
	}

	@Override
	public String toString() {
		return "static";
	}
}
