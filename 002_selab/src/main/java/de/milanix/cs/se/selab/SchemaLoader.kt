/*
 * Loads a JSON schema file from the classpath folder "schema/" and compiles it into an everit
 * Schema. loadResource reads the file as text, and getSchema parses and builds it. When reading
 * fails with an IOException, the error is logged and both functions return null.
 */
package de.milanix.cs.se.selab

import io.github.oshai.kotlinlogging.KotlinLogging
import org.everit.json.schema.Schema
import org.everit.json.schema.loader.SchemaClient
import org.everit.json.schema.loader.SchemaLoader
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Objects
import java.util.stream.Collectors

private fun loadResource(subclass: Class<*>, name: String): String? {
    val logger = KotlinLogging.logger("ResourceLoader")
    logger.trace { "loading ${subclass.getClassLoader().getResource(name)}" }
    try {
        // Both readers are closed by use even when return leaves early. Lines are joined with
        // "\n", so no trailing newline is kept.
        InputStreamReader(
            Objects.requireNonNull(
                subclass.getClassLoader().getResourceAsStream(name)
            ), StandardCharsets.UTF_8
        ).use { isr ->
            BufferedReader(isr).use { reader ->
                return reader.lines()
                    .collect(Collectors.joining("\n"))
            }
        }
    } catch (e: IOException) {

        logger.error { e.message + e }
        return null
    }
}

fun getSchema(subclass: Class<*>, name: String): Schema? {
    val resource: String? = loadResource(subclass, "schema/$name")
    if (resource != null) {
        val schemaJSON = JSONObject(resource)

        return SchemaLoader.builder()
            .schemaClient(SchemaClient.classPathAwareClient())
            .schemaJson(schemaJSON)
            .resolutionScope("classpath://schema/")
            .build()
            .load()
            .build()
    }
    return null
}
