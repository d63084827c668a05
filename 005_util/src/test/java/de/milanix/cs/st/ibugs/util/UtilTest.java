/*
 * Runs real shell commands through Util.runCommand in the temp folder. A nonzero exit status comes
 * back together with the output of both streams, and a timeout returns RESULT_TIMEOUT and kills
 * the processes tagged with an identifier. The tests need sh, sleep and a java binary.
 */
package de.milanix.cs.st.ibugs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class UtilTest {

    private static final File DIR = new File(System.getProperty("java.io.tmpdir"));

    @Test
    public void nonZeroExitIsReturnedWithTheOutput() throws Exception {
        Util.ExecutionResult result = Util.runCommand("sh", new String[] { "-c", "echo out; echo err >&2; exit 3" }, DIR, null);

        assertEquals(3, result.getResult());
        assertTrue(result.getOut(), result.getOut().contains("out") && result.getOut().contains("err"));
    }

    @Test(timeout = 15000)
    public void timeoutReturnsMinus45AndKillsMarkedProcesses() throws Exception {
        // The 300 ms limit cuts the 20 s sleep short, so the call returns RESULT_TIMEOUT well
        // inside the 15 s test timeout.
        assertEquals(Util.RESULT_TIMEOUT, Util.runCommand("sleep", new String[] { "20" }, DIR, null, 300).getResult());

        // the JVM left behind by the killed shell carries the kill identifier and holds the output
        // open until it is killed too
        String identifier = Long.toString(System.nanoTime());
        String script = "'" + System.getProperty("java.home") + "/bin/java' -Dkill.identifier=" + identifier + " -cp '"
                + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")) + "' '"
                + Sleeper.class.getName() + "' & wait";
        assertEquals(Util.RESULT_TIMEOUT, Util.runCommand("sh", new String[] { "-c", script }, DIR, null, 1000, identifier).getResult());
    }

    /**
     * The script starts this main with -Dkill.identifier; it sleeps longer than the test's 15 s
     * limit.
     */
    public static class Sleeper {
        public static void main(String[] args) throws InterruptedException {
            Thread.sleep(20000);
        }
    }
}
