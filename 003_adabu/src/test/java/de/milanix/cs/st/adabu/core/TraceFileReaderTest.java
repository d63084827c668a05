package de.milanix.cs.st.adabu.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milanix.cs.st.adabu.util.asm.MethodIdentifier;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reader's error paths, on traces written by hand in the Tracer's record layout.
 */
public class TraceFileReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static class Reader extends AbstractTraceFileReader {
		boolean ended;

		Reader(File traceFile) {
			super(traceFile);
		}

		@Override
		protected void handleTraceEnd() {
			ended = true;
		}
	}

	/** A trace of thread 7 that names method 0 and starts it. */
	private DataOutputStream startTrace(File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeByte(2);
		out.writeInt(7);
		out.writeInt(0);
		out.writeUTF("demo/Foo.run()V#9");
		out.writeByte(5);
		out.writeInt(7);
		out.writeInt(0);
		out.writeInt(-2);
		return out;
	}

	@Test
	public void unknownTagFailsAndTruncatedRecordEndsTheTrace() throws IOException {
		File unknownTag = folder.newFile();
		DataOutputStream out = startTrace(unknownTag);
		out.writeByte(99);
		out.writeInt(7);
		out.close();
		try {
			new Reader(unknownTag).readTrace();
			fail("unknown tag accepted");
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("tag 99"));
		}

		File truncated = folder.newFile();
		out = startTrace(truncated);
		out.writeByte(6); // method end, cut inside the method id
		out.writeInt(7);
		out.writeShort(0);
		out.close();
		Reader reader = new Reader(truncated);
		reader.readTrace();
		assertTrue(reader.ended);
		// the start was handled, the cut end was not
		assertEquals(MethodIdentifier.parseFromIdentifier("demo/Foo.run()V#9"), reader.getActiveMethod(7).getIdentifier());
	}
}
