package de.milanix.cs.se.selab.systemtest

import java.io.File

/**
 * Global configuration for the system test runner.
 */
object Config {
    const val MAX_ERRORS = 10
    /**
     * A relative path, so it resolves against the process's working directory.
     */
    val TEST_DIRECTORY = File("test_tmp")
}
