/*
 * Runs probe tests through SystemTestRunner against the jar named by the server.jar property and
 * checks the status each path yields: ERROR for a missing resource, TIMEOUT for a test or a server
 * that outlasts the limit, SUCCESS for a server flooding its error stream, and the exit code and
 * expectFail combinations. Some tests replace the started program with a shell script through the
 * java.executable property, which startJavaAgain clears after every test.
 */
package de.milanix.cs.se.selab.systemtest.runner

import de.milanix.cs.se.selab.systemtest.api.SystemTest
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import kotlin.time.Duration.Companion.seconds

/** The runner's error paths, each against the stand-in server jar. */
class SystemTestRunnerTest {

    /**
     * A 5 second limit for probes expected to finish; the timeout tests build their own 1 second
     * runner.
     */
    private val runner = SystemTestRunner(File(System.getProperty("server.jar")), 5.seconds, null, null)

    private fun probe(
        assets: String = "assetsFiles/example_assets.json",
        scenario: String = "scenarioFiles/example_scenario.json",
        expectFail: Boolean = false,
        check: suspend (ReceiveChannel<String>) -> Unit = { lines -> for (line in lines) { } }
    ) = object : SystemTest() {
        override val name = "probe"
        override val map = "mapFiles/example_map.json"
        override val assets = assets
        override val scenario = scenario
        override val maxTicks = 4
        override val expectFail = expectFail
        override suspend fun runTest(lines: ReceiveChannel<String>) = check(lines)
    }

    @Test(timeout = 20000)
    fun missingResourceIsError() = runBlocking {
        val result = runner.run(probe(assets = "assetsFiles/missing.json"))
        assertEquals(TestStatus.ERROR, result.state)
        assertEquals(0L, result.time)
    }

    @Test(timeout = 20000)
    fun testOutlastingTheTimeoutIsTimeout() = runBlocking {
        val shortRunner = SystemTestRunner(File(System.getProperty("server.jar")), 1.seconds, null, null)
        assertEquals(TestStatus.TIMEOUT, shortRunner.run(probe(check = { awaitCancellation() })).state)
    }

    /** Makes the runner start a shell script of the given lines instead of java. */
    private fun serverScript(script: String) {
        val server = File.createTempFile("server", ".sh")
        server.deleteOnExit()
        server.writeText("#!/bin/sh\n$script\n")
        server.setExecutable(true)
        // Only the java.executable property points the runner at the script; the file is deleted
        // when the test JVM exits.
        System.setProperty("java.executable", server.path)
    }

    @After
    fun startJavaAgain() {
        System.clearProperty("java.executable")
    }

    @Test(timeout = 20000)
    fun silentlyHangingServerIsTimeout() = runBlocking {
        serverScript("exec sleep 30")
        val shortRunner = SystemTestRunner(File(System.getProperty("server.jar")), 1.seconds, null, null)
        assertEquals(TestStatus.TIMEOUT, shortRunner.run(probe()).state)
    }

    @Test(timeout = 20000)
    fun serverFillingItsErrorStreamEnds() = runBlocking {
        // Writes 100000 lines to the error stream before its single output line; the run must
        // still end with SUCCESS.
        serverScript("yes error | head -n 100000 >&2\necho done")
        assertEquals(TestStatus.SUCCESS, runner.run(probe()).state)
    }

    @Test(timeout = 20000)
    fun serverExitCodeDecidesWithExpectFail() = runBlocking {
        // the scenario orders the unit to a tile the map lacks: the server exits with 1
        assertEquals(TestStatus.SERVER_FAIL, runner.run(probe(scenario = "broken_scenario.json")).state)
        assertEquals(TestStatus.SUCCESS, runner.run(probe(scenario = "broken_scenario.json", expectFail = true)).state)
        // A server that exits normally under expectFail counts as FAIL.
        assertEquals(TestStatus.FAIL, runner.run(probe(expectFail = true)).state)
    }
}
