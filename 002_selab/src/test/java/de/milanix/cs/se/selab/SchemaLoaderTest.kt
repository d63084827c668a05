/*
 * Loads each shipped schema through getSchema and validates the matching example resource; a map
 * object holding only units must raise ValidationException.
 */
package de.milanix.cs.se.selab

import org.everit.json.schema.ValidationException
import org.json.JSONObject
import org.junit.Test

/** The shipped schemas accept the example files and reject a file missing its list. */
class SchemaLoaderTest {

    /**
     * A missing resource fails at !! with a NullPointerException rather than as a validation
     * error.
     */
    private fun json(name: String) = JSONObject(javaClass.classLoader.getResource(name)!!.readText())

    @Test
    fun schemasValidateTheExampleFiles() {
        getSchema(javaClass, "map.schema")!!.validate(json("mapFiles/example_map.json"))
        getSchema(javaClass, "assets.schema")!!.validate(json("assetsFiles/example_assets.json"))
        getSchema(javaClass, "scenario.schema")!!.validate(json("scenarioFiles/example_scenario.json"))
    }

    @Test(expected = ValidationException::class)
    fun schemaRejectsAMapWithoutTiles() {
        getSchema(javaClass, "map.schema")!!.validate(JSONObject("{\"units\": []}"))
    }
}
