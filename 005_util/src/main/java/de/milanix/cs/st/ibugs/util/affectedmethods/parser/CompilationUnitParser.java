/*
 * Parses one Java source file and records each class and enum it declares, with fully qualified
 * name and line range, plus each method's name, parameter type strings and line range. parseFile
 * runs the parser, then walks the tree with CompilationUnitVisitor, which gathers the package name
 * and a class list as shared state. Nesting comes from line ranges alone: a class or method joins
 * the innermost recorded class whose range contains it. This works because each class is recorded
 * before its members are visited. getInfo then copies the gathered state into a
 * CompilationUnitInfo.
 */
package de.milanix.cs.st.ibugs.util.affectedmethods.parser;

import de.milanix.cs.st.ibugs.util.affectedmethods.parsermodel.ClassInfo;
import de.milanix.cs.st.ibugs.util.affectedmethods.parsermodel.CompilationUnitInfo;
import de.milanix.cs.st.ibugs.util.affectedmethods.parsermodel.MethodInfo;

import japa.parser.JavaParser;
import japa.parser.ast.CompilationUnit;
import japa.parser.ast.PackageDeclaration;
import japa.parser.ast.body.BodyDeclaration;
import japa.parser.ast.body.ClassOrInterfaceDeclaration;
import japa.parser.ast.body.EnumDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.Parameter;
import japa.parser.ast.type.PrimitiveType;
import japa.parser.ast.type.ReferenceType;
import japa.parser.ast.type.Type;
import japa.parser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Parse a Java source file to determine the classes and methods defined within.
 */
public final class CompilationUnitParser {

    /**
     * Collects the package name and classes while the tree is walked, then builds the result in
     * getInfo; one instance serves one compilation unit.
     */
    static class CompilationUnitVisitor extends VoidVisitorAdapter<Object> {

        /**
         * Holds classes in visit order, so each outer class precedes the classes nested in it; the
         * innermost-container searches below depend on that order.
         */
        private final List<ClassInfo> classes = new ArrayList<ClassInfo>();

        /**
         * Stays null for a file without a package declaration.
         */
        private String packageName;

        private final File compilationUnitFile;

        private final CompilationUnit compilationUnit;

        public CompilationUnitVisitor(final File inputFile, final CompilationUnit cu) {
            this.compilationUnitFile = inputFile;
            this.compilationUnit = cu;
        }

        public void addClass(final ClassInfo classInfo) {
            assert !classes.contains(classInfo);
            classes.add(classInfo);
        }

        public void addMethod(final MethodInfo methodInfo) {
            // find class which surrounds the new method
            ClassInfo lastOne = null;
            for (final ClassInfo classInfo : classes) {
                if ((classInfo.getBeginLine() <= methodInfo.getBeginLine()) && (methodInfo.getEndLine() <= classInfo.getEndLine())) {
                    if (lastOne == null) {
                        lastOne = classInfo;
                    } else {
                        // A later containing class replaces the pick only if it lies inside the
                        // current pick.
                        if ((lastOne.getBeginLine() <= classInfo.getBeginLine()) && (classInfo.getEndLine() <= lastOne.getEndLine())) {
                            lastOne = classInfo;
                        }
                    }
                }
            }
            // A method outside every recorded class fails here; with assertions off, the next line
            // throws a NullPointerException.
            assert lastOne != null;
            lastOne.addMethod(methodInfo);
        }

        @Override
        public void visit(final ClassOrInterfaceDeclaration n, final Object arg) {
            // Nothing in an interface is recorded, because its members are never visited, and this
            // includes its methods and nested classes.
            if (n.isInterface()) {
                return;
            }
            final int beginLine = n.getBeginLine();
            final int endLine = n.getEndLine();

            // determine the fully qualified class name of this class
            final ClassInfo surrounding = getSurroundingClass(beginLine, endLine);
            final String className;
            if (surrounding == null) {
                // Without a package declaration, the name is the plain class name.
                className = (packageName == null ? "" : packageName + ClassUtils.PACKAGE_SEPARATOR) + n.getName();
            } else {
                // For example, in package p, class B nested in p.A becomes p.A$B, and C nested in
                // p.A$B becomes p.A$B$C.
                className = surrounding.getName() + ClassUtils.INNER_CLASS_SEPARATOR + n.getName();
            }

            // Added before its members are visited, so that nested classes and methods find it as
            // their container.
            addClass(new ClassInfo(className, beginLine, endLine));

            // visit the members of this class to handle inner-classes
            for (final BodyDeclaration member : n.getMembers()) {
                member.accept(this, arg); // by default, not recursive
            }

        }

        /**
         * An enum is recorded like a class with the same members; the bodies of its constants are
         * not visited.
         */
        @Override
        public void visit(final EnumDeclaration n, final Object arg) {
            // Copies the enum's position and members into a non-interface declaration, so the enum
            // is named, nested and given methods exactly like a class.
            visit(new ClassOrInterfaceDeclaration(n.getBeginLine(), n.getBeginColumn(), n.getEndLine(), n.getEndColumn(), null,
                    n.getModifiers(), null, false, n.getName(), null, null, null, n.getMembers()), arg);
        }

        /**
         * Applies the same innermost-container rule as addMethod to a line range; returns null for
         * a top-level class.
         */
        private ClassInfo getSurroundingClass(final int beginLine, final int endLine) {
            ClassInfo lastOne = null;
            for (final ClassInfo classInfo : classes) {
                if (classInfo.getBeginLine() <= beginLine && endLine <= classInfo.getEndLine()) {
                    if (lastOne == null) {
                        lastOne = classInfo;
                    } else {
                        if (lastOne.getBeginLine() <= classInfo.getBeginLine() && classInfo.getEndLine() <= lastOne.getEndLine()) {
                            lastOne = classInfo;
                        }
                    }
                }
            }
            return lastOne;
        }

        @Override
        public void visit(final MethodDeclaration n, final Object arg) {
            // The class declaring the method is always visited first, so at least one class exists
            // here.
            assert classes.size() > 0;

            final int beginLine = n.getBeginLine();
            final int endLine = n.getEndLine();
            final String methodName = n.getName();

            final List<Parameter> parameters = n.getParameters();
            final List<String> parameterTypes;
            // A null parameter list means no parameters and yields an empty type array.
            if (parameters != null) {
                parameterTypes = new ArrayList<String>(parameters.size());
                for (final Parameter parameter : parameters) {
                    final Type type = parameter.getType();
                    // Array dimensions written after the name (int a[]) and varargs count like
                    // those of the type; each is kept as "[]".
                    final int dimensions = parameter.getId().getArrayCount() + (parameter.isVarArgs() ? 1 : 0);
                    // Example: String... a gives "String[]", and int a[] gives "int[]". A type of
                    // any other kind adds no entry.
                    if (type instanceof ReferenceType) {
                        final ReferenceType rt = (ReferenceType) type;
                        parameterTypes.add(rt.getType().toString() + StringUtils.repeat("[]", rt.getArrayCount() + dimensions));
                    } else if (type instanceof PrimitiveType) {
                        final PrimitiveType pt = (PrimitiveType) type;
                        parameterTypes.add(pt.getType().toString() + StringUtils.repeat("[]", dimensions));
                    }
                }
            } else {
                parameterTypes = new ArrayList<String>(0);
            }

            // Parameter types stay in declaration order, which keeps overloads apart.
            addMethod(new MethodInfo(methodName, parameterTypes.toArray(new String[parameterTypes.size()]), beginLine, endLine));

        }

        @Override
        public void visit(final PackageDeclaration n, final Object arg) {
            // Only one package declaration is expected per visitor.
            assert this.packageName == null;
            packageName = n.getName().toString();
        }

        /**
         * Classes are passed on in recording order; CompilationUnitInfo sorts them only when they
         * are read.
         */
        public CompilationUnitInfo getInfo() {
            final CompilationUnitInfo info = new CompilationUnitInfo(compilationUnitFile.getName(), compilationUnit.getBeginLine(), //
                    compilationUnit.getEndLine(), packageName);

            for (final ClassInfo classInfo : classes) {
                info.addClass(classInfo);
            }

            return info;
        }
    }

    /**
     * Parses a fixed file and prints the unit, each class indented by one tab and each of its
     * methods by two.
     */
    public static void main(final String[] args) throws Exception {
        final CompilationUnitInfo compilationUnitInfo = parseFile(new File("/scratch/user1/sparetime/javablame/javablame-core/src/main/java/de/unisb/cs/st/javablame/java/parser/CompilationUnitParser.java"));
        System.out.println(compilationUnitInfo);
        for (final ClassInfo classInfo : compilationUnitInfo.getClasses()) {
            System.out.println("\t" + classInfo);
            final List<MethodInfo> methods = classInfo.getMethods();
            for (final MethodInfo methodInfo : methods) {
                System.out.println("\t\t" + methodInfo);
            }
        }
    }

    /**
     * Wraps the parser's own exception in a ParseException whose message quotes the original
     * message.
     */
    public static CompilationUnitInfo parseFile(final File inputFile) throws IOException, ParseException {
        CompilationUnit cu;
        // creates an input stream for the file to be parsed
        final FileInputStream in = new FileInputStream(inputFile);

        try {
            // parse the file
            cu = JavaParser.parse(in);
        } catch (final japa.parser.ParseException e) {
            final String msg = "japa.parser.ParseException: '" + e.getMessage() + "'";
            throw new ParseException(msg, e);
        } finally {
            // Closes the stream even when parsing fails.
            in.close();
        }
        final CompilationUnitVisitor visitor = new CompilationUnitVisitor(inputFile, cu);
        // The visitor ignores its argument, so null is passed.
        visitor.visit(cu, null);

        return visitor.getInfo();
    }

    /**
     * Holds only static methods and is never instantiated.
     */
    private CompilationUnitParser() {}
}
