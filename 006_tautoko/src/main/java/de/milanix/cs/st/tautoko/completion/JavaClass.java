package de.milanix.cs.st.tautoko.completion;

/**
 * Source of one generated class: a dotted package name, a simple class name and the source text.
 * Equal values are equal classes, so identical modifiers collapse in sets.
 */
public class JavaClass {

	private String packageName;
	private String className;
	private String content;

	public JavaClass(String packageName, String className, String content) {
		this.packageName = packageName;
		this.className = className;
		this.content = content;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}

	public String getContent() {
		return content;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof JavaClass)) {
			return false;
		}
		JavaClass other = (JavaClass) o;
		return packageName.equals(other.packageName) && className.equals(other.className)
				&& content.equals(other.content);
	}

	@Override
	public int hashCode() {
		return (packageName.hashCode() * 31 + className.hashCode()) * 31 + content.hashCode();
	}

	@Override
	public String toString() {
		return packageName + "." + className + ":\n" + content;
	}
}
