/*
 * Reads the command-line options and builds one SystemTestManager from the jar path, timeout,
 * optional debug port and mutant number. It registers the test groups named by the chosen
 * selection, then runs them in a blocking coroutine. The results are written as a JSON list only
 * when an output path is given.
 */
package de.milanix.cs.se.selab.systemtest

import de.milanix.cs.se.selab.systemtest.runner.SystemTestManager
import de.milanix.cs.se.selab.systemtest.runner.TestResult

import java.io.File

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.cli.ArgParser
import kotlinx.cli.ArgType
import kotlinx.cli.default
import kotlinx.cli.required
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Parses the command line, registers the selected tests and runs them.
 */
fun main(args: Array<String>) {
    val parser = ArgParser("SELab Systemtest Runner")
    // Required, so parsing stops with an error when no jar is given.
    val jar by parser.option(
        ArgType.String,
        "jar",
        "j",
        "Starts your system tests for the given jar archive."
    ).required()
    val testSelection by parser.option(
        ArgType.Choice<TestSelection>(),
        "run",
        "r",
        "Selects which tests to run"
    ).default(TestSelection.SYSTEM)
    val timeout by parser.option(
        ArgType.Int,
        "timeout",
        "t",
        "The timeout in seconds."
    ).default(10)
    val resultFile by parser.option(
        ArgType.String,
        "output",
        "o",
        "The file to write the results to."
    )
    val debuggerPort by parser.option(
        ArgType.Int,
        "debug",
        null,
        "Debug port."
    )

    // Has neither a description nor a default, so it stays null when absent and reaches the
    // manager as null.
    val mutant by parser.option(
        ArgType.Int,
        "mutant",
        "m",
    )

    // The delegated option values are only filled in by this call, so they must not be read before
    // it.
    parser.parse(args)


    val jarFile = File(jar)

    // The timeout is taken in whole seconds, so the default 10 becomes a 10-second Duration.
    val systemTestManager =
        SystemTestManager(
            jarFile,
            timeout.toDuration(DurationUnit.SECONDS),
            debuggerPort,
            mutant,
        )

    // Register all tests based on the test selection
    when (testSelection) {
        // Registers all four groups, but only the system group adds a test today, so ALL runs the
        // same tests as SYSTEM.
        TestSelection.ALL -> {
            SystemTestRegistration.registerFullTests(systemTestManager)
            SystemTestRegistration.registerValidationTests(systemTestManager)
            SystemTestRegistration.registerComponentTests(systemTestManager)
            SystemTestRegistration.registerSystemTests(systemTestManager)
        }

        TestSelection.SYSTEM -> {
            SystemTestRegistration.registerSystemTests(systemTestManager)
        }

        TestSelection.VALIDATION -> {
            SystemTestRegistration.registerValidationTests(systemTestManager)
        }

        TestSelection.COMPONENT -> {
            SystemTestRegistration.registerComponentTests(systemTestManager)
        }

        TestSelection.FULL -> {
            SystemTestRegistration.registerFullTests(systemTestManager)
        }
    }


    // runBlocking waits for the launched job, so main returns only after the tests and the file
    // write finish.
    runBlocking {
        launch {
            val result = systemTestManager.runTests(null)
            val json = Json.encodeToString(ListSerializer(TestResult.serializer()), result)
            // Without the output option the JSON is built but never written.
            resultFile?.let {
                File(it).writeText(json)
            }
        }
    }
}
