package de.milanix.cs.se.selab.systemtest

/**
 * Enum for test selection options
 */
enum class TestSelection {
    /**
     * Each constant is one choice for the --run option.
     */
    ALL,
    SYSTEM,
    VALIDATION,
    COMPONENT,
    FULL
}
