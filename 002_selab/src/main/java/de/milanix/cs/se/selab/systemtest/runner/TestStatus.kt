/*
 * Enumerates the final outcomes stored in each TestResult's state field.
 */
package de.milanix.cs.se.selab.systemtest.runner

enum class TestStatus {
    SUCCESS, FAIL, SERVER_FAIL, ERROR, TIMEOUT
}
