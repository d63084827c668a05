package de.milanix.cs.st.adabu.tracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milanix.cs.st.adabu.core.AbstractTraceFileReader;
import de.milanix.cs.st.adabu.util.ObjectIdMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Tracer in a forked JVM, where it loads from the boot class path, and checks the trace
 * bytes against the record layout: tag, thread id, payload; name records before first use.
 */
public class TracerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs in the forked JVM: registers names and calls the entry points as instrumented code
	 * would.
	 */
	public static class Driver {
		public static void main(String[] args) {
			ObjectIdMapper<String> methods = new ObjectIdMapper<String>();
			methods.add("demo/Foo.<init>()V#1");
			methods.add("demo/Foo.size(I)I#1");
			ObjectIdMapper<String> fields = new ObjectIdMapper<String>();
			fields.add("demo/Foo%count%I%false");
			fields.add("demo/Foo%name%Ljava/lang/String;%false");
			java.lang.adabu.Tracer.classNameToIdMapper = new ObjectIdMapper<String>();
			java.lang.adabu.Tracer.methodNameToIdMapper = methods;
			java.lang.adabu.Tracer.fieldNameToIdMapper = fields;

			Object foo = new Object();
			java.lang.adabu.Tracer.objectCreated("demo/Foo", 7);
			java.lang.adabu.Tracer.constructorStarted(0, "demo/Foo");
			java.lang.adabu.Tracer.objectInitialized(foo, "demo/Foo", 7);
			java.lang.adabu.Tracer.parameterPassed(0, foo);
			java.lang.adabu.Tracer.fieldWritten(foo, 5, 0, false);
			java.lang.adabu.Tracer.dynamicMethodEnded(0);
			java.lang.adabu.Tracer.dynamicMethodStarted(1, foo);
			java.lang.adabu.Tracer.parameterPassed(1, 42);
			java.lang.adabu.Tracer.fieldRead(foo, "n", 1, false);
			java.lang.adabu.Tracer.functionReturned(3);
			java.lang.adabu.Tracer.dynamicMethodEnded(1);
			java.lang.adabu.Tracer.staticMethodStarted(1);
		}
	}

	/**
	 * Runs in the forked JVM with adabu.gcintervall=1: an object that a method start gave id 1 is
	 * dropped, then each creation forces a collection and a purge.
	 */
	public static class Collector {
		public static void main(String[] args) throws InterruptedException {
			ObjectIdMapper<String> methods = new ObjectIdMapper<String>();
			methods.add("demo/Foo.<init>()V#1");
			java.lang.adabu.Tracer.classNameToIdMapper = new ObjectIdMapper<String>();
			java.lang.adabu.Tracer.methodNameToIdMapper = methods;
			java.lang.adabu.Tracer.fieldNameToIdMapper = new ObjectIdMapper<String>();
			java.lang.adabu.Tracer.dynamicMethodStarted(0, new Object());
			for (int i = 0; i < 50; i++) {
				java.lang.adabu.Tracer.objectCreated("demo/Foo", i);
				Thread.sleep(20);
			}
		}
	}

	/**
	 * The class path entry (directory or jar) that holds the resource.
	 */
	public static String location(String resource) throws Exception {
		URL url = TracerTest.class.getClassLoader().getResource(resource);
		String path = url.toString();
		if (path.startsWith("jar:")) {
			return new File(new URL(path.substring(4, path.indexOf("!/"))).toURI()).getPath();
		}
		return new File(url.toURI()).getPath().replace(resource.replace('/', File.separatorChar), "");
	}

	/**
	 * Runs main in a JVM with the Tracer on the boot class path and returns the trace it wrote.
	 */
	private File trace(Class<?> main, String gcInterval) throws Exception {
		File trace = new File(folder.getRoot(), "trace.out");
		File output = new File(folder.getRoot(), "output.txt");
		String bootPath = location("java/lang/adabu/Tracer.class") + File.pathSeparator
				+ location("de/milanix/cs/st/adabu/util/ObjectIdMapper.class");
		Process process = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Xbootclasspath/a:" + bootPath,
				"-Dadabu.resultfilename=" + trace.getPath(),
				"-Dadabu.gcintervall=" + gcInterval,
				"-cp", location("de/milanix/cs/st/adabu/tracer/TracerTest$Driver.class"),
				main.getName())
				.redirectErrorStream(true).redirectOutput(output).start();
		boolean finished = process.waitFor(60, TimeUnit.SECONDS);
		if (!finished) {
			process.destroyForcibly();
		}
		String log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue("traced JVM hangs: " + log, finished);
		assertEquals(log, 0, process.exitValue());
		return trace;
	}

	@Test(timeout = 120000)
	public void tracerWritesTheRecordLayout() throws Exception {
		File trace = trace(Driver.class, "-1");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Records expected = new Records(new DataOutputStream(bytes));
		// thread id 0, object foo 1; class, method and field ids count from 0
		expected.name(4, 0, "demo/Foo").ints(18, 1, 0, 7);
		expected.name(2, 0, "demo/Foo.<init>()V#1").ints(5, 0, 1);
		expected.ints(17, 0, 1);
		expected.name(3, 0, "demo/Foo%count%I%false").ints(12, 1, 0, 5);
		expected.ints(6, 0);
		expected.name(2, 1, "demo/Foo.size(I)I#1").ints(5, 1, 1);
		expected.ints(53, 1, 42);
		// field name first, then the value's class; the string value gets object id 2
		expected.name(3, 1, "demo/Foo%name%Ljava/lang/String;%false").name(4, 1, "java.lang.String");
		expected.ints(47, 1, 1, 2, 1);
		expected.ints(57, 3);
		expected.ints(6, 1);
		// the method name is not written again; -2 marks the static receiver
		expected.ints(5, 1, -2);
		assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(trace.toPath()));
	}

	/**
	 * Writes expected records of thread 0.
	 */
	private static class Records {
		private final DataOutputStream out;

		Records(DataOutputStream out) {
			this.out = out;
		}

		Records name(int tag, int id, String name) throws IOException {
			out.writeByte(tag);
			out.writeInt(0);
			out.writeInt(id);
			out.writeUTF(name);
			return this;
		}

		Records ints(int tag, int... payload) throws IOException {
			out.writeByte(tag);
			out.writeInt(0);
			for (int value : payload) {
				out.writeInt(value);
			}
			return this;
		}
	}

	@Test(timeout = 120000)
	public void purgesOfCollectedObjectsReachTheTrace() throws Exception {
		final List<Integer> purged = new ArrayList<Integer>();
		new AbstractTraceFileReader(trace(Collector.class, "1")) {
			@Override
			protected void handlePurgeEvent(Integer objectId) {
				purged.add(objectId);
			}
		}.readTrace();
		assertEquals(Arrays.asList(1), purged);
	}
}
