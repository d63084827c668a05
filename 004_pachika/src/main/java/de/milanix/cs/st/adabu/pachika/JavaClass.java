package de.milanix.cs.st.adabu.pachika;

/**
 * Source code of one generated class: package name (dotted), simple class name and content.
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
}
