package de.milanix.cs.st.adabu.pachika;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * The small subject of the tests, a door that must be unlocked and opened before it is passed:
 * subj.Good does so before Main.enter passes it, subj.Main passes at once and fails; subj.Lambda
 * prints "passed" from a lambda. Plus helpers to fork JVMs.
 */
public class Subject {

	static final String DOOR = "package subj;\npublic class Door {\n\tprivate int state;\n"
	        + "\tpublic void unlock() { if (state != 0) throw new IllegalStateException(\"unlocked\"); state = 1; }\n"
	        + "\tpublic void open() { if (state != 1) throw new IllegalStateException(\"locked\"); state = 2; }\n"
	        + "\tpublic void pass() { if (state != 2) throw new IllegalStateException(\"closed\"); }\n}\n";
	static final String MAIN = "package subj;\npublic class Main {\n"
	        + "\tpublic static void main(String[] args) {\n\t\tenter(new Door());\n\t}\n"
	        + "\tstatic void enter(Door door) {\n\t\tdoor.pass();\n\t}\n}\n";
	static final String GOOD = "package subj;\npublic class Good {\n\tpublic static void main(String[] args) {\n"
	        + "\t\tDoor door = new Door();\n\t\tdoor.unlock();\n\t\tdoor.open();\n\t\tMain.enter(door);\n"
	        + "\t\tSystem.out.println(\"passed\");\n\t}\n}\n";
	static final String LAMBDA = "package subj;\npublic class Lambda {\n\tpublic static void main(String[] args) {\n"
	        + "\t\t((Runnable) () -> System.out.println(\"passed\")).run();\n\t}\n}\n";

	/** Compiles the subject with --release 8 (readable by ASM 3) into dir/classes. */
	public static File compile(File dir) throws IOException {
		File src = new File(dir, "src/subj");
		File classes = new File(dir, "classes");
		src.mkdirs();
		classes.mkdirs();
		List<String> args = new ArrayList<String>(Arrays.asList("--release", "8", "-d", classes.getPath()));
		String[][] sources = { { "Door", DOOR }, { "Main", MAIN }, { "Good", GOOD }, { "Lambda", LAMBDA } };
		for (String[] source : sources) {
			File file = new File(src, source[0] + ".java");
			Files.write(file.toPath(), source[1].getBytes(StandardCharsets.UTF_8));
			args.add(file.getPath());
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IOException("Subject does not compile");
		}
		return classes;
	}

	/** The built pachika jar and the jars of target/lib, as a class path. */
	public static String pachikaClassPath() {
		StringBuilder path = new StringBuilder(System.getProperty("pachika.jar"));
		File[] jars = new File(System.getProperty("pachika.lib")).listFiles();
		Arrays.sort(jars);
		for (File jar : jars) {
			path.append(File.pathSeparator).append(jar.getPath());
		}
		return path.toString();
	}

	public static String java() {
		return System.getProperty("java.home") + "/bin/java";
	}

	/** Runs the command in dir for at most a minute; returns its output and a last line "exit N". */
	public static String run(File dir, String... command) throws IOException, InterruptedException {
		File out = new File(dir, "out.txt");
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IOException("Timed out: " + Arrays.asList(command));
		}
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) + "exit " + process.exitValue();
	}
}
