/*
 * Runs one system test against a server jar started as a separate process, and turns the outcome
 * into a TestResult. It first rebuilds Config.TEST_DIRECTORY and copies the test's asset, map and
 * scenario resources into it. It then starts the server there, with those files, in one coroutine
 * and the test in another, each under its own timeout. Each stdout line of the server is logged
 * and sent through a buffered channel, which the test reads. The test status and the server's exit
 * code are combined into the result, and the directory is deleted afterwards.
 */
package de.milanix.cs.se.selab.systemtest.runner

import de.milanix.cs.se.selab.systemtest.Config
import de.milanix.cs.se.selab.systemtest.api.SystemTest
import de.milanix.cs.se.selab.systemtest.api.SystemTestAssertionError
import de.milanix.cs.se.selab.systemtest.loadResource
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

private val LOGGER = KotlinLogging.logger {}

/**
 * Deletes a directory recursively with all sub directories and files.
 */
fun deleteDir(dir: File): Boolean = if (dir.exists()) {
    // Reverse ordering puts each path after its children, so files and subdirectories are deleted
    // before the directory holding them. allMatch stops at the first failed delete and returns
    // false. A missing directory counts as deleted and returns true.
    Files.walk(dir.toPath(), FileVisitOption.FOLLOW_LINKS).sorted(Comparator.reverseOrder())
        .map(Path::toFile)
        .peek { file -> LOGGER.trace { "delete ${file.path}" } }
        .allMatch { file: File -> file.delete() }
} else true

/**
 * debuggerPort and mutant add their command-line flags only when not null. The same timeout
 * applies separately to the server and to the test.
 */
class SystemTestRunner(
    private val serverJar: File,
    private val timeout: Duration,
    private val debuggerPort: Int?,
    private val mutant: Int?
) {

    /**
     * Each resource is written under its base name only, so the map "a/b/map.json" becomes
     * TEST_DIRECTORY/map.json. The files are written in the order assets, map, scenario, and the
     * first missing one ends setup with a failure Result.
     */
    private fun before(test: SystemTest): Result<Triple<File, File, File>> {
        // mkdirs returns false if the directory still exists, so a partly failed delete also lands
        // in the throwing branch.
        if (deleteDir(Config.TEST_DIRECTORY) && Config.TEST_DIRECTORY.mkdirs()) {
            val assetFile = File(Config.TEST_DIRECTORY, File(test.assets).name)
            val mapFile = File(Config.TEST_DIRECTORY, File(test.map).name)
            val scenarioFile = File(Config.TEST_DIRECTORY, File(test.scenario).name)

            try {
                // FileWriter creates the file before the resource is loaded. The return inside use
                // leaves before() from the lambda, and use still closes the writer.
                BufferedWriter(FileWriter(assetFile)).use { writer ->
                    val assetConfig = loadResource(test::class.java, test.assets)
                        ?: return Result.failure(IllegalArgumentException("Asset file of test invalid"))
                    writer.write(assetConfig)
                }
            } catch (e: NullPointerException) {
                return Result.failure(IllegalArgumentException("Asset file ${test.assets} of ${test.name} invalid"))
            }

            try {
                BufferedWriter(FileWriter(mapFile)).use { writer ->
                    val mapConfig = loadResource(test::class.java, test.map)
                        ?: return Result.failure(IllegalArgumentException("Map file of test invalid"))
                    writer.write(mapConfig)
                }
            } catch (e: NullPointerException) {
                return Result.failure(IllegalArgumentException("Map file ${test.map} of ${test.name} invalid"))
            }

            try {
                BufferedWriter(FileWriter(scenarioFile)).use { writer ->
                    val scenarioConfig = loadResource(test::class.java, test.scenario)
                        ?: return Result.failure(IllegalArgumentException("Scenario file of test invalid"))
                    writer.write(scenarioConfig)
                }
            } catch (e: NullPointerException) {
                return Result.failure(IllegalArgumentException("Scenario file ${test.scenario} of ${test.name} invalid"))
            }

            return Result.success(Triple(assetFile, mapFile, scenarioFile))
        } else {
            // This is thrown rather than returned as a failure, so getOrElse in run does not catch
            // it and it leaves run.
            throw IllegalStateException("Could not create execution directory: ${Config.TEST_DIRECTORY}")
        }
    }

    private fun after() {
        if (!deleteDir(Config.TEST_DIRECTORY)) {
            throw IllegalStateException("Could not delete test directory: ${Config.TEST_DIRECTORY}")
        }
    }

    suspend fun run(test: SystemTest): TestResult = coroutineScope {
        var testStatus: TestStatus
        var returnCode: Int
        // When setup fails, the server is never started and the result is ERROR with execution
        // time 0.
        val files = before(test).getOrElse { e ->
            LOGGER.error(e) { "Test execution failed." }
            return@coroutineScope TestResult(test.name, TestStatus.ERROR, 0,
                timeout.inWholeSeconds)
        }
        val cmd = getCmdArgs(test, files)
        LOGGER.trace { "start ${cmd.toTypedArray().contentToString()}" }

        val builder =
            ProcessBuilder(cmd)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .directory(Config.TEST_DIRECTORY)
        // The mark is taken before either coroutine starts, so the measured time includes server
        // startup and both 500 ms pauses in runProcess.
        val mark = TimeSource.Monotonic.markNow()
        val channel = Channel<String>(Channel.BUFFERED)
        val serverExecution = async {
            withTimeout(timeout) {
                // The scope of withTimeout is passed in, so the stderr reader and the line reads
                // that runProcess launches are cancelled when this timeout expires.
                runProcess(this, builder, channel)
            }
        }
        val testExecution = async {
            withTimeout(timeout) {
                runTest(test, channel)
            }
        }
        returnCode = 0
        try {
            // The test is awaited first. On SUCCESS or FAIL the runner waits for the server's exit
            // code. On ERROR the server is cancelled and returnCode stays 0.
            val testExecutionStatus = testExecution.await()
            if (testExecutionStatus != TestStatus.ERROR) {
                returnCode = serverExecution.await()
            } else {
                serverExecution.cancelAndJoin()
            }
            testStatus = testExecutionStatus
        } catch (e: TimeoutCancellationException) {
            LOGGER.error(e) { "Test timed out." }
            serverExecution.cancelAndJoin()
            testStatus = TestStatus.TIMEOUT
        }
        // Only a passing test is re-judged. With expectFail and exit code 0 it becomes FAIL.
        // Without expectFail and exit code 1 it becomes SERVER_FAIL. With expectFail and exit code
        // 1 it stays SUCCESS.
        if (testStatus == TestStatus.SUCCESS) {
            if (test.expectFail) {
                if (returnCode == 0) {
                    LOGGER.error { "Expected failure but test was successful." }
                    testStatus = TestStatus.FAIL
                }
            } else {
                if (returnCode != 0) {
                    LOGGER.error { "Expected success but server terminated with exit code $returnCode." }
                    testStatus = TestStatus.SERVER_FAIL
                } else {
                    LOGGER.info { "Test successful." }
                }
            }
        }
        val executionTime = mark.elapsedNow()
        // Runs after the result is computed and the server has ended. If the directory can't be
        // deleted, this throws and the result is lost.
        after()

        // The execution time is reported in milliseconds and the timeout in whole seconds.
        TestResult(test.name, testStatus, executionTime.inWholeMilliseconds, timeout.inWholeSeconds)
    }

    /**
     * The result looks like [java, -ea, -Djava.awt.headless=true, -jar, /abs/server.jar, --map,
     * map.json, --assets, assets.json, --scenario, scenario.json, --ticks, 100]. Bare file names
     * work because the process runs in TEST_DIRECTORY. In the Triple, first is assets, second is
     * map and third is scenario.
     */
    private fun getCmdArgs(test: SystemTest, files: Triple<File, File, File>): MutableList<String> {
        val cmd = mutableListOf<String>()
        val osName = System.getProperty("os.name").lowercase(Locale.getDefault())
        // With the memory property set on Linux or macOS, the server is wrapped in `time -v` (GNU)
        // or `time -l` (BSD).
        if (System.getProperty("java.systemtests.memory") != null &&
            (osName.contains("linux") || osName.contains("mac") || osName.contains("darwin"))
        ) {
            cmd.add("time")
            cmd.add(if (osName.contains("linux")) "-v" else "-l")
        }
        // The java.executable property can override the binary; otherwise "java" is looked up
        // through the PATH.
        cmd.add(System.getProperty("java.executable", "java"))
        cmd.add("-ea")
        if (debuggerPort != null) {
            // With suspend=y the server waits for a debugger to attach, and the timeout keeps
            // running meanwhile.
            cmd.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=$debuggerPort")
        }
        cmd += listOf("-Djava.awt.headless=true", "-jar", serverJar.absolutePath)
        cmd += listOf("--map", files.second.name, "--assets", files.first.name, "--scenario", files.third.name)
        cmd += listOf("--ticks", "${test.maxTicks}")
        if (mutant != null) {
            cmd += listOf("--mutant", "$mutant")
        }
        return cmd
    }

    /**
     * The exit code is taken in finally, so it is collected even on cancellation. A server still
     * alive at that point is killed first.
     */
    private suspend fun runProcess(scope: CoroutineScope, builder: ProcessBuilder, channel: Channel<String>): Int {
        val process = builder.start()
        var returnCode = 0
        try {
            // This 500 ms pause runs before any output is read. Server output is not lost
            // meanwhile: it waits in the pipe.
            delay(500.milliseconds)
            val inputReader = process.inputReader()
            val simulationLogger = KotlinLogging.logger("Simulation")
            // stderr is read alongside stdout, so a server filling its error stream does not block.
            val errorLogging = scope.launch(Dispatchers.IO) {
                var errorLine: String?
                val errorReader = process.errorReader()
                errorLine = errorReader.readLine()
                while (errorLine != null) {
                    simulationLogger.error { errorLine }
                    errorLine = errorReader.readLine()
                }
            }
            while (scope.isActive) {
                // Awaiting the blocking read keeps it cancellable: on timeout, the finally block
                // destroys the process, which ends the read.
                val line = scope.async(Dispatchers.IO) { inputReader.readLine() }.await()
                if (line != null) {
                    simulationLogger.info { line }
                    // send suspends once the channel buffer is full, so a test that reads slowly
                    // also slows the reading of server output.
                    channel.send(line)
                } else {
                    // At the end of stdout, stderr is drained before the channel closes, so the
                    // test sees the end of input only after all server output has been logged.
                    errorLogging.join()
                    break
                }
            }
            // Closing the channel tells the test that no more lines will come.
            channel.close()
            // This gives the server 500 ms to exit by itself before finally checks whether it is
            // still alive.
            delay(500.milliseconds)
        } finally {
            if (process.isAlive) {
                LOGGER.error { "Server did not terminate. I destroyed it!" }
                // the server itself, where `time` wraps it, would keep the output open
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
            }
            returnCode = process.waitFor()
            LOGGER.info { "Server terminated with exit code $returnCode." }
        }

        return returnCode
    }

    /**
     * The outcome maps to a status: a normal return gives SUCCESS, SystemTestAssertionError gives
     * FAIL, and any other throwable gives ERROR. On the JVM, coroutine cancellation exceptions,
     * TimeoutCancellationException included, extend java.util.concurrent.CancellationException.
     * Rethrowing them lets a timeout reach run as TIMEOUT rather than ERROR.
     */
    private suspend fun runTest(test: SystemTest, channel: ReceiveChannel<String>): TestStatus {
        try {
            test.runTest(channel)
            return TestStatus.SUCCESS
        } catch (error: SystemTestAssertionError) {
            LOGGER.error(error) { "Test failed." }
            return TestStatus.FAIL
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) {
                throw throwable
            }
            LOGGER.error(throwable) { "Test terminated prematurely." }
            return TestStatus.ERROR
        }
    }
}
