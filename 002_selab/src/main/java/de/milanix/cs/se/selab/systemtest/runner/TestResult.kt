package de.milanix.cs.se.selab.systemtest.runner

import kotlinx.serialization.Serializable

/**
 * A test result indicating the result of all steps of one test.
 *
 * @property name the test name
 * @property state the final state of running the test
 * @property time the time used for running the test
 * @property timeout the timeout set for this test
 */
@Serializable
data class TestResult(
    val name: String,
    val state: TestStatus,
    val time: Long = 0,
    val timeout: Long = 0
)
