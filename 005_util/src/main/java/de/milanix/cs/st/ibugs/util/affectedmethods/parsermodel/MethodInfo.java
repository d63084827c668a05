/*
 * Holds one parsed method in final fields: a name, parameter type names, and begin and end lines.
 * toString renders them as name(types) [begin:end], which is the form the parser tests compare
 * against.
 */
package de.milanix.cs.st.ibugs.util.affectedmethods.parsermodel;

import org.apache.commons.lang.StringUtils;

/**
 * A method of a source file: its name, parameter type names and line range.
 */
public class MethodInfo {

    private final String name;

    private final String[] parameterTypes;

    private final int beginLine;

    private final int endLine;

    public MethodInfo(final String name, final String[] parameterTypes, final int beginLine, final int endLine) {
        this.name = name;
        this.parameterTypes = parameterTypes;
        this.beginLine = beginLine;
        this.endLine = endLine;
    }

    public int getBeginLine() {
        return beginLine;
    }

    public int getEndLine() {
        return endLine;
    }

    @Override
    public String toString() {
        // StringUtils.join puts ", " between the parameter types, so a method with none prints as
        // code() [4:4].
        return "MethodInfo " + name + "(" + StringUtils.join(parameterTypes, ", ") + ") [" + beginLine + ":" + endLine + "]";
    }
}
