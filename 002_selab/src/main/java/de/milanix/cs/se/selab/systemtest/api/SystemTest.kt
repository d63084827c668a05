package de.milanix.cs.se.selab.systemtest.api

import kotlinx.coroutines.channels.ReceiveChannel

/**
 * A system test: the server is started on the [map], [assets] and [scenario] class path resources
 * for [maxTicks] ticks, and [runTest] checks its output lines.
 */
abstract class SystemTest {
    abstract val name: String
    abstract val map: String
    abstract val assets: String
    abstract val scenario: String
    abstract val maxTicks: Int

    /** Whether the server is expected to end with a non-zero exit code. */
    open val expectFail: Boolean = false

    /**
     * Reads the server output lines from [lines]; throws [SystemTestAssertionError] when they are wrong.
     */
    abstract suspend fun runTest(lines: ReceiveChannel<String>)

    /** Skips lines up to and including [expected]; fails if the output ends first. */
    protected suspend fun ReceiveChannel<String>.skipUntil(expected: String) {
        while (next(expected) != expected) {
            // skip
        }
    }

    /** Fails unless the next line is [expected]. */
    protected suspend fun ReceiveChannel<String>.assertNext(expected: String) {
        val line = next(expected)
        if (line != expected) {
            throw SystemTestAssertionError("Expected \"$expected\" but was \"$line\".")
        }
    }

    private suspend fun ReceiveChannel<String>.next(expected: String): String =
        receiveCatching().getOrNull()
            ?: throw SystemTestAssertionError("Expected \"$expected\" but the output ended.")
}
