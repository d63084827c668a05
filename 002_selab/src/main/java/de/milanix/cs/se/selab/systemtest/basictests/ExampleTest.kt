/*
 * Expects one unit ordered to tile 3 to move from tile 0 one tile at a time, reach tile 3, and be
 * reported there when the simulation ends after 4 ticks.
 */
package de.milanix.cs.se.selab.systemtest.basictests

import de.milanix.cs.se.selab.systemtest.api.SystemTest
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * One unit is ordered across the map's corner and arrives on the last tick.
 */
class ExampleTest : SystemTest() {
    override val name = "ExampleTest"
    override val map = "mapFiles/example_map.json"
    override val assets = "assetsFiles/example_assets.json"
    override val scenario = "scenarioFiles/example_scenario.json"
    override val maxTicks = 4

    /**
     * skipUntil passes over lines such as the middle moves, while assertNext requires the exact
     * next line, so reaching, ending and the final report must follow one another directly.
     */
    override suspend fun runTest(lines: ReceiveChannel<String>) {
        lines.skipUntil("Tick 1")
        lines.assertNext("Unit 1 ordered to tile 3.")
        lines.assertNext("Unit 1 moved from tile 0 to tile 1.")
        lines.skipUntil("Unit 1 moved from tile 2 to tile 3.")
        lines.assertNext("Unit 1 reached tile 3.")
        lines.assertNext("Simulation ended after 4 ticks.")
        lines.assertNext("Unit 1 (Scout) is on tile 3.")
    }
}
