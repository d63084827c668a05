package de.milanix.cs.st.ibugs.util.affectedmethods.parsermodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class of a source file: its fully qualified name, line range and methods. Ordered by name;
 * equal when name and line range are equal.
 */
public class ClassInfo implements Comparable<ClassInfo> {

    private final String name;

    private final int beginLine;

    private final int endLine;

    private final List<MethodInfo> methods = new ArrayList<MethodInfo>();

    public ClassInfo(final String name, final int beginLine, final int endLine) {
        this.name = name;
        this.beginLine = beginLine;
        this.endLine = endLine;
    }

    public void addMethod(final MethodInfo method) {
        methods.add(method);
    }

    /**
     * @return the methods in the order they were added, read-only.
     */
    public List<MethodInfo> getMethods() {
        return Collections.unmodifiableList(methods);
    }

    public String getName() {
        return name;
    }

    public int getBeginLine() {
        return beginLine;
    }

    public int getEndLine() {
        return endLine;
    }

    @Override
    public int compareTo(final ClassInfo other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ClassInfo)) {
            return false;
        }
        final ClassInfo other = (ClassInfo) obj;
        return name.equals(other.name) && beginLine == other.beginLine && endLine == other.endLine;
    }

    @Override
    public int hashCode() {
        return (31 * name.hashCode() + beginLine) * 31 + endLine;
    }

    @Override
    public String toString() {
        return "ClassInfo " + name + " [" + beginLine + ":" + endLine + "]";
    }
}
