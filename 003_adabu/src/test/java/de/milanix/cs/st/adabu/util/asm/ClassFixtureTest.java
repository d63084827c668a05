/*
 * Compiles three small classes from inline source once per test class and packs them into a jar in
 * which Square comes before its superclass Shape. The tests then check the conservative call
 * graph, class lookup in directories, jars and class paths, call-site numbering, and the
 * line-number mappings against these fixtures. The compiled folder and the jar sit in static
 * fields that all tests share. compileFixture must therefore run before any test, which
 * @BeforeClass ensures, and the class-level temporary folder keeps both until the last test has
 * finished.
 */
package de.milanix.cs.st.adabu.util.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milanix.cs.st.adabu.util.asm.hierarchy.ConservativeCallGraph;
import de.milanix.cs.st.adabu.util.source.ClassFileSource;
import de.milanix.cs.st.adabu.util.source.ClassPathClassFileSource;
import de.milanix.cs.st.adabu.util.source.JarSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Call graph, class sources and call-site numbering on three small classes compiled with
 * --release 8 (ASM 3 reads no newer class files).
 */
public class ClassFixtureTest {

	/**
	 * A class rule, so the folder lives as long as the static classes and jar fields that point
	 * into it.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File classes;
	private static File jar;

	/** The jar holds them in this order, a subclass before its superclass. */
	private static final String[][] SOURCES = {
			{ "Square", "package fix;\npublic class Square extends Shape {\n\tdouble side;\n"
					+ "\tpublic double area() { return side * side; }\n}\n" },
			{ "Shape", "package fix;\npublic class Shape implements Runnable {\n\tpublic double area() { return 0; }\n"
					+ "\tpublic void run() { }\n}\n" },
			{ "User", "package fix;\npublic class User {\n\tpublic double total(Shape shape) {\n"
					+ "\t\tString name = \"n\" + shape;\n"
					+ "\t\tint length = name.length();\n"
					+ "\t\treturn shape.area() + length;\n\t}\n"
					+ "\tpublic void start(Runnable task) { task.run(); }\n}\n" } };

	@BeforeClass
	public static void compileFixture() throws Exception {
		File sources = folder.newFolder("src", "fix");
		classes = folder.newFolder("classes");
		// Four fixed options plus one path per source give seven arguments for the three sources.
		String[] arguments = new String[4 + SOURCES.length];
		arguments[0] = "--release";
		arguments[1] = "8";
		arguments[2] = "-d";
		arguments[3] = classes.getPath();
		for (int i = 0; i < SOURCES.length; i++) {
			File source = new File(sources, SOURCES[i][0] + ".java");
			Files.write(source.toPath(), SOURCES[i][1].getBytes(StandardCharsets.UTF_8));
			arguments[4 + i] = source.getPath();
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// Null streams make the compiler use the standard streams. A return value of 0 means all
		// three sources compiled.
		assertEquals(0, compiler.run(null, null, null, arguments));

		jar = new File(folder.getRoot(), "fix.jar");
		JarOutputStream output = new JarOutputStream(new FileOutputStream(jar));
		// Entries are written in SOURCES order, so the jar lists Square before Shape.
		for (String[] source : SOURCES) {
			output.putNextEntry(new ZipEntry("fix/" + source[0] + ".class"));
			output.write(Files.readAllBytes(new File(classes, "fix/" + source[0] + ".class").toPath()));
		}
		output.close();
	}

	@Test
	public void callGraphOfJarIncludesOverridesAndSurvivesSaveAndLoad() throws Exception {
		ConservativeCallGraph callGraph = new ConservativeCallGraph(new JarSource(new ZipFile(jar), jar));
		callGraph.buildCallGraph();
		Set<MethodIdentifier> called = callGraph.getAllCalledMethodsForClass("fix/User");
		assertTrue(called.toString(), called.contains(new MethodIdentifier("fix/Shape.area()D#1")));
		// Square.area is expected because the call shape.area() in User may dispatch to Square's
		// override.
		assertTrue(called.toString(), called.contains(new MethodIdentifier("fix/Square.area()D#1")));
		// the interface call reaches Shape, although the jar names Shape first as a superclass
		assertTrue(called.toString(), called.contains(new MethodIdentifier("fix/Shape.run()V#1")));
		// Square's implicit constructor calls Shape's constructor, so Shape.<init> shows up among
		// Square's called methods.
		assertTrue(callGraph.getAllCalledMethodsForClass("fix/Square")
				.contains(new MethodIdentifier("fix/Shape.<init>()V#1")));

		File saved = new File(folder.getRoot(), "callgraph.ser");
		callGraph.save(saved);
		ConservativeCallGraph loaded = ConservativeCallGraph.load(saved);
		// The loaded graph must answer from its saved state before any rebuild. After
		// buildCallGraph, which reads the jar again, it must give the same set once more.
		assertEquals(called, loaded.getAllCalledMethodsForClass("fix/User"));
		// the loaded source reopens its jar
		loaded.buildCallGraph();
		assertEquals(called, loaded.getAllCalledMethodsForClass("fix/User"));
	}

	@Test
	public void callGraphOfAClassPathNamingClassesTwiceKeepsTheirOverrides() throws Exception {
		ConservativeCallGraph callGraph = new ConservativeCallGraph(
				new ClassPathClassFileSource(classes.getPath() + File.pathSeparator + jar.getPath()));
		callGraph.buildCallGraph();
		Set<MethodIdentifier> called = callGraph.getAllCalledMethodsForClass("fix/User");
		assertTrue(called.toString(), called.contains(new MethodIdentifier("fix/Square.area()D#1")));
	}

	@Test
	public void classLookupInDirectoriesAndJars() throws Exception {
		ClassFileSource directory = new ClassPathClassFileSource(classes.getPath());
		assertEquals("fix/Shape",
				ASMUtilities.getSuperClassName(directory.getClassForName("fix/Square").getClassBytes()));
		int count = 0;
		// The iterator must yield exactly the three compiled classes. java/lang/Object is not
		// found, so lookup goes no further than the given folder.
		for (Iterator<?> iterator = directory.getClassIterator(); iterator.hasNext(); iterator.next()) {
			count++;
		}
		assertEquals(3, count);
		assertNotFound(directory, "java/lang/Object");

		ClassFileSource path = new ClassPathClassFileSource(
				new File(folder.getRoot(), "missing").getPath() + File.pathSeparator + jar.getPath());
		assertEquals("fix/User", ASMUtilities.getClassName(path.getClassForName("fix/User").getClassBytes()));
		assertNotFound(path, "fix/Circle");

		JarSource jarSource = new JarSource(new ZipFile(jar), jar);
		assertTrue(jarSource.containsClass("fix/Shape"));
		// Names are internal names without the .class suffix. The package prefix fix alone is not
		// a class either.
		assertFalse(jarSource.containsClass("fix/Shape.class"));
		assertNotFound(jarSource, "fix");
	}

	private static void assertNotFound(ClassFileSource source, String className) throws Exception {
		// Passes only on NoSuchElementException. A normal return reaches fail, and any other
		// exception fails the test on its way out.
		try {
			source.getClassForName(className);
			fail(className + " found");
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void callSitesAreNumberedWithoutStringCalls() throws Exception {
		ClassNode classNode = ASMTreeUtilities.getClassNode(
				Files.readAllBytes(new File(classes, "fix/User.class").toPath()));
		MethodNode total = ASMTreeUtilities.getMethod(classNode, "total", "(Lfix/Shape;)D");
		InsnList instructions = ASMTreeUtilities.getInstructionsForMethods(classNode)
				.get(new MethodIdentifier("fix/User.total(Lfix/Shape;)D#1"));
		// The map must hold the very InsnList of the method node, not a copy of it.
		assertTrue(instructions == total.instructions);

		// StringBuilder and String calls come first but get no call site id
		MethodInsnNode call = ASMTreeUtilities.getCallSiteInstruction(instructions, 0);
		assertEquals("fix/Shape.area", call.owner + "." + call.name);
		// Only the area call gets a call site id, so index 1 has no instruction.
		assertNull(ASMTreeUtilities.getCallSiteInstruction(instructions, 1));

		Map<AbstractInsnNode, Integer> lines = ASMTreeUtilities.getLineNumberMapping(instructions);
		assertEquals(Integer.valueOf(6), lines.get(call));
		// Every node gets a line, labels and line-number nodes included, so the map is as large as
		// the instruction list.
		assertEquals(instructions.size(), lines.size());

		List<Integer> positions = ASMTreeUtilities.getLineNumberPositions(total);
		assertEquals(3, positions.size());
		Integer[] lineNumbers = new Integer[3];
		for (int i = 0; i < 3; i++) {
			lineNumbers[i] = ((LineNumberNode) instructions.get(positions.get(i))).line;
		}
		assertEquals(Arrays.asList(4, 5, 6), Arrays.asList(lineNumbers));
	}

	@Test
	public void byteCodeIndicesMapToTheLinesOfTheirInstructions() throws Exception {
		byte[] bytes = Files.readAllBytes(new File(classes, "fix/User.class").toPath());
		InsnList instructions = ASMTreeUtilities.getMethod(ASMTreeUtilities.getClassNode(bytes), "total",
				"(Lfix/Shape;)D").instructions;
		Map<AbstractInsnNode, Integer> lines = ASMTreeUtilities.getLineNumberMapping(instructions);
		Map<Integer, Integer> indexToLine = ASMUtilities.getByteCodeIndexToLineMapping(bytes)
				.get(new MethodIdentifier("fix/User.total(Lfix/Shape;)D#1"));
		int index = 0;
		for (int i = 0; i < instructions.size(); i++) {
			// Nodes with opcode -1, such as labels, line numbers and frames, are skipped. index
			// therefore counts real instructions only, and that count is the key checked in the
			// byte-code mapping.
			if (instructions.get(i).getOpcode() >= 0) {
				assertEquals("instruction " + index, lines.get(instructions.get(i)), indexToLine.get(index++));
			}
		}
		// The byte-code mapping must have exactly one entry per real instruction and nothing more.
		assertEquals(index, indexToLine.size());
	}
}
