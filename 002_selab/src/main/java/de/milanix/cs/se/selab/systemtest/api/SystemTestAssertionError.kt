package de.milanix.cs.se.selab.systemtest.api

/**
 * Thrown by a system test whose check of the server output fails; the runner reports it as FAIL.
 */
class SystemTestAssertionError(message: String) : AssertionError(message)
