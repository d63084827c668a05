/*
 * Calls main with the server jar from the server.jar system property, running the SYSTEM tests
 * into a temporary JSON file, then decodes the result list into name and status pairs.
 */
package de.milanix.cs.se.selab.systemtest

import de.milanix.cs.se.selab.systemtest.runner.TestResult
import de.milanix.cs.se.selab.systemtest.runner.TestStatus
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** The runner job: main runs ExampleTest through SystemTestManager against the stand-in server jar. */
class MainTest {

    private fun run(vararg extra: String): List<Pair<String, TestStatus>> {
        val out = File.createTempFile("results", ".json")
        // Extra arguments follow the fixed ones; with --mutant 1 the same ExampleTest must come
        // out as FAIL.
        main(arrayOf("--jar", System.getProperty("server.jar"), "--run", "SYSTEM", "--output", out.path, *extra))
        val results = Json.decodeFromString(ListSerializer(TestResult.serializer()), out.readText())
        // The results file is deleted after reading, so each run writes a new one.
        out.delete()
        return results.map { it.name to it.state }
    }

    @Test(timeout = 30000)
    fun exampleTestPassesAndCatchesTheMutant() {
        assertEquals(listOf("ExampleTest" to TestStatus.SUCCESS), run())
        assertEquals(listOf("ExampleTest" to TestStatus.FAIL), run("--mutant", "1"))
    }
}
