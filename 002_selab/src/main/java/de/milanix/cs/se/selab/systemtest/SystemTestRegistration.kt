package de.milanix.cs.se.selab.systemtest

import de.milanix.cs.se.selab.systemtest.api.SystemTest
import de.milanix.cs.se.selab.systemtest.basictests.ExampleTest
import de.milanix.cs.se.selab.systemtest.runner.SystemTestManager

/**
 * Object responsible for registering system tests to the SystemTestManager.
 */
object SystemTestRegistration {

    /**
     * Registers the system tests with the SystemTestManager.
     *
     * @param manager The SystemTestManager to register tests with
     */
    fun registerSystemTests(manager: SystemTestManager) {
        // This test is registered when the selection is SYSTEM or ALL.
        manager.registerTest(ExampleTest())
    }

    /** Registers the validation tests; there are none yet. */
    fun registerValidationTests(manager: SystemTestManager) {
    }

    /** Registers the component tests; there are none yet. */
    fun registerComponentTests(manager: SystemTestManager) {
    }

    /** Registers the full tests; there are none yet. */
    fun registerFullTests(manager: SystemTestManager) {
    }

}
