package de.milanix.cs.se.selab.systemtest.runner

import de.milanix.cs.se.selab.systemtest.Config
import de.milanix.cs.se.selab.systemtest.api.SystemTest
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import kotlin.time.Duration

private val LOGGER = KotlinLogging.logger {}

/**
 * Manages SystemTests. Allows registration, execution and result visualization of our tests for the
 * provided server jar.
 * @property serverJar the jar of the server implementation
 * @property timeout the timeout after which a test should be interrupted
 */
class SystemTestManager(
    private val serverJar: File,
    private val timeout: Duration,
    private val debuggerPort: Int?,
    private val mutant: Int?
) {
    private val tests = mutableListOf<SystemTest>()

    /**
     * Registers the given test for execution.
     */
    @Suppress("Unused") // Will be called through test
    fun registerTest(test: SystemTest) {
        tests.add(test)
    }

    /**
     * Executes the registered tests and returns the results of each test.
     * If a filter is given, only tests matching the filter are run.
     */
    suspend fun runTests(filterRegex: Regex?): List<TestResult> {
        try {
        val runner = SystemTestRunner(serverJar, timeout, debuggerPort, mutant)
        val testResults = mutableListOf<TestResult>()
            // Regex.matches needs the whole name to match, not a substring; a null filter runs
            // every test.
            for (test in tests.filter { filterRegex == null || filterRegex.matches(it.name) }) {
                // A test throwing IllegalStateException adds no result, so it is missing from
                // every count, including Total.
                try {
                    LOGGER.info { "Executing test ${test.name}." }
                    val testResult = runner.run(test)
                    testResults.add(testResult)
                    LOGGER.info { "Test \"${test.name}\": ${testResult.state}" }

                    // Early exit if we found a mutant (based on given mutant id)
                    if (mutant != null && testResult.state == TestStatus.FAIL) {
                        LOGGER.info { "Found a mutant." }
                        break
                    }

                    // Counts SERVER_FAIL and TIMEOUT across all results so far, not consecutive
                    // ones; ERROR and FAIL never count towards the limit of 10.
                    val errors = testResults.filter {
                        it.state == TestStatus.SERVER_FAIL || it.state == TestStatus.TIMEOUT
                    }
                    if (errors.size >= Config.MAX_ERRORS) {
                        LOGGER.info { "Stopping execution after ${Config.MAX_ERRORS} errors. Fix your stuff!" }
                        break
                    }
                } catch (e: IllegalStateException) {
                    // print the exception and continue with the next test
                    e.printStackTrace()
                }
            }

            // print test results
            if (testResults.isEmpty()) {
                LOGGER.info { "The cake is a lie." }
            }
            // Statuses with no results have no key here, hence getOrDefault with 0.
            val aggregatedResults = testResults.groupBy { it.state }.mapValues { it.value.size }
            LOGGER.info { "Success:    ${aggregatedResults.getOrDefault(TestStatus.SUCCESS, 0).toString().padStart(4)}" }
            LOGGER.info { "Fail:       ${aggregatedResults.getOrDefault(TestStatus.FAIL, 0).toString().padStart(4)}" }
            LOGGER.info { "Error:      ${aggregatedResults.getOrDefault(TestStatus.ERROR, 0).toString().padStart(4)}" }
            LOGGER.info { "Server Fail:${aggregatedResults.getOrDefault(TestStatus.SERVER_FAIL, 0).toString().padStart(4)}" }
            LOGGER.info { "Timeout:    ${aggregatedResults.getOrDefault(TestStatus.TIMEOUT, 0).toString().padStart(4)}" }
            LOGGER.info { "================" }
            LOGGER.info { "Total:      ${testResults.size.toString().padStart(4)}" }
            return testResults
        } catch (e: InterruptedException) {
            // This is thrown outside the loop, so the inner IllegalStateException handler cannot
            // swallow it and it reaches the caller.
            throw IllegalStateException("I caught an InterruptedException. This exception occurs, if you use " +
                "Thread.interrupt() somewhere. Please don't do that!", e)
        }
    }
}
