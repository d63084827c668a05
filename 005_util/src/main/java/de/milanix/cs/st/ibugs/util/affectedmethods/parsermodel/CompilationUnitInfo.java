/*
 * Holds the parse result for one source file: file name, line range, package, and the classes
 * found in it. addClass appends classes, and getClasses returns a sorted, read-only copy. equals
 * and hashCode use name, lines and package but not the class list. compareTo looks at the name
 * alone, so units with the same file name in different packages compare as 0 while not being
 * equal.
 */
package de.milanix.cs.st.ibugs.util.affectedmethods.parsermodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.list.UnmodifiableList;

public class CompilationUnitInfo implements Comparable<CompilationUnitInfo> {

    private final int beginLine;

    /**
     * Kept in insertion order; it is sorted only in the copy that getClasses returns.
     */
    private final List<ClassInfo> classes = new ArrayList<ClassInfo>();

    private final String cuName;

    private final int endLine;

    private final String packageName;

    /**
     * The name is the bare file name, without a directory. The package is null when the file has
     * none.
     */
    public CompilationUnitInfo(final String name, final int beginLine, final int endLine, final String packageName) {
        this.cuName = name;
        this.beginLine = beginLine;
        this.endLine = endLine;
        this.packageName = packageName;
    }

    /**
     * A class must lie within the unit's line range, which is checked only when assertions are
     * enabled.
     */
    public void addClass(final ClassInfo clazz) {
        assert this.beginLine <= clazz.getBeginLine();
        assert this.endLine >= clazz.getEndLine();
        classes.add(clazz);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final CompilationUnitInfo other) {
        // Orders by file name only and ignores lines and package.
        return cuName.compareTo(other.cuName);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CompilationUnitInfo other = (CompilationUnitInfo) obj;
        if (beginLine != other.beginLine) {
            return false;
        }
        if (cuName == null) {
            if (other.cuName != null) {
                return false;
            }
        } else if (!cuName.equals(other.cuName)) {
            return false;
        }
        if (endLine != other.endLine) {
            return false;
        }
        if (packageName == null) {
            if (other.packageName != null) {
                return false;
            }
        } else if (!packageName.equals(other.packageName)) {
            return false;
        }
        return true;
    }

    public int getBeginLine() {
        return beginLine;
    }

    public List<ClassInfo> getClasses() {
        // Sorting a copy by ClassInfo's natural order leaves the internal list in insertion order.
        // The wrapper makes any change attempt on the result throw.
        final List<ClassInfo> returnList = new ArrayList<ClassInfo>(classes);
        Collections.sort(returnList);
        return UnmodifiableList.decorate(returnList);
    }

    /**
     * @return the name of the compilation unit without directory information.
     */
    public String getCuName() {
        return cuName;
    }

    public int getEndLine() {
        return endLine;
    }

    public String getPackageName() {
        return packageName;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same four fields as equals, so equal units always hash alike.
        result = prime * result + beginLine;
        result = prime * result + ((cuName == null) ? 0 : cuName.hashCode());
        result = prime * result + endLine;
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "CompilationUnitInfo " + cuName + " (package " + packageName + ") [" + beginLine + ":" + endLine + "]";
    }

}
