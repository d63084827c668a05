/*
 * Reads a class path resource through the given class's class loader as UTF-8. Its lines are
 * joined with "\n", which unifies line endings and drops any trailing newline. A read error is
 * logged and gives null.
 */
package de.milanix.cs.se.selab.systemtest

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Objects
import java.util.stream.Collectors

import org.slf4j.LoggerFactory

/**
 * Loads a class path resource as UTF-8 text, or returns null if reading fails.
 */
fun loadResource(subclass: Class<*>, name: String?): String? {
    val logger = LoggerFactory.getLogger(subclass)
    logger.trace("loading {}", subclass.classLoader.getResource(name))
    // A missing resource makes requireNonNull throw NullPointerException, which this catch does
    // not handle.
    try {
        InputStreamReader(
            Objects.requireNonNull(subclass.classLoader.getResourceAsStream(name)),
            StandardCharsets.UTF_8
        ).use { resourceReader ->
            BufferedReader(
                resourceReader
            ).use { bufferedReader ->
                return bufferedReader.lines().collect(Collectors.joining("\n"))
            }
        }
    } catch (e: IOException) {
        logger.error("{}", e.message, e)
    }
    return null
}
