package de.milanix.cs.se.selab.systemtest.runner

import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

private val LOGGER = KotlinLogging.logger {}

/**
 * Deletes a directory recursively with all sub directories and files.
 */
fun deleteDir(dir: File): Boolean = if (dir.exists()) {
    // Reverse order deletes children before their parent directory; allMatch stops at the first
    // failed delete and returns false.
    Files.walk(dir.toPath(), FileVisitOption.FOLLOW_LINKS).sorted(Comparator.reverseOrder())
        .map(Path::toFile)
        .peek { i -> LOGGER.trace { "delete ${i.path}" } }
        .allMatch { obj: File -> obj.delete() }
} else true
