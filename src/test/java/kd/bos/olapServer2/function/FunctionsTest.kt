/*
 * Tests the default functions against a workspace with two cubes. Sales is not partitioned and
 * Parts is partitioned by Year. Each holds three rows and the default rule, which marks Tax rows
 * invalid. Each assertion compares a function's string or JSON result with counts that follow from
 * those rows.
 */
package kd.bos.olapServer2.function

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.nio.file.Path
import java.util.BitSet
import kd.bos.olapServer2.TestCubes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel.*
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapWriter
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FunctionsTest {
    @TempDir
    lateinit var dir: Path
    private val olap by lazy { OlapWorkspace(dir.toString()) }
    private val fm = FunctionManager.createDefault()
    private fun f(name: String, cw: CubeWorkspace?, vararg p: Pair<String, String>) =
        fm[name].execute(olap, cw, PropertyBag().apply { p.forEach { set(it.first, it.second) } })
    private fun j(s: String): Any = ObjectMapper().readValue(s, Any::class.java)
    private fun List<*>.of(key: String) = map { (it as Map<*, *>)[key] }
    private fun names(s: String, key: String = "name") = (j(s) as List<*>).of(key)

    @Test
    fun eachFunctionComputesFromTheWorkspace(): Unit = olap.use {
        val sales = olap.saveCube(TestCubes.cube("Sales"))
        val parts = olap.saveCube(TestCubes.cube("Parts", true))
        TestCubes.write(sales, 1 to 11, 1 to 13, 2 to 12)
        TestCubes.write(parts, 1 to 13, 2 to 13, 2 to 11)
        // Writes each cube's invalid bitmaps, with no partition skipped, before any shielded
        // counts are read.
        listOf(sales, parts).forEach { InvalidDataBitmapWriter.create(it).setBitMap(it.metadata, BitSet()) }
        olap.healthReports.commit(HealthReport("h1", "Sales", "m1", Warning, 0))
        olap.healthReports.commit(HealthReport("h2", "Parts", "m2", Error, 0))

        assertEquals("2", f("getCubeCount", null)["count"])
        assertEquals(listOf("Sales", "Parts"), j(f("getMetadataNames", null, "type" to "cube")["names"]))
        assertThrows<NotSupportedException> { f("getMetadataNames", null, "type" to "x") }
        assertEquals(listOf("Cash", "Debt", "Tax"),
            j(f("getMetadataNames", parts, "type" to "Member", "dimension" to "account")["names"]))
        f("getPartitionInfo", parts).let {
            assertEquals("true", it["enabled"])
            // Parts holds one 2025 row and two 2026 rows, so the partitions report 1 and 2 rows,
            // in that order.
            assertEquals(listOf(1, 2), names(it["partitions"], "rowCount"))
        }
        // A cube that is not partitioned has no enabled entry at all.
        assertFalse("enabled" in f("getPartitionInfo", sales))
        assertEquals("3", f("getProperty", sales, "name" to "ROWCOUNT")["value"])
        assertEquals("2", f("getProperty", null, "name" to "cubeCount")["value"])
        // Asked of a cube, rootPath gives no exist entry.
        assertFalse("exist" in f("getProperty", sales, "name" to "rootPath"))
        assertEquals(listOf("2", "3"), f("getFactor", parts).let { listOf(it["splitCount"], it["rowCount"]) })
        assertEquals(listOf("3", "2"), f("getDynamicInfo", parts).let { listOf(it["rowCount"], it["partitionCount"]) })
        assertEquals(setOf("Sales", "Parts"), (j(f("getDynamicInfo", null)["loadedCubes"]) as List<*>).toSet())
        f("getAggShieldRules", parts).let {
            assertEquals(listOf("R1"), j(it["rules"]))
            // The shielded rows are the Tax rows. In Parts these are (2025, Tax) and (2026, Tax),
            // one per partition. In Sales there is only (2025, Tax).
            assertEquals("2", it["shieldedRowCount"])
            assertEquals(listOf(1, 1), names(it["partitions"], "shieldedRowCount"))
        }
        assertEquals("1", f("getAggShieldRules", sales)["shieldedRowCount"])
        (j(f("getCubeStructure", parts)["structure"]) as Map<*, *>).let {
            // Year has two members and Account has three.
            assertEquals(listOf(2, 3), (it["dimensions"] as List<*>).of("memberCount"))
            assertEquals(listOf("Year"), it["partitionDimensions"])
        }
        ((j(f("getDBStructure", null)["structure"]) as Map<*, *>)["cubes"] as List<*>).let {
            // The ids are 1 and 2, in the order the cubes were saved.
            assertEquals(listOf("Sales", "Parts", 1, 2), it.of("name") + it.of("id"))
        }
        // The level filter ignores case, and passing a cube limits the reports to those with that
        // cube's name.
        assertEquals(listOf("h2"), names(f("getHealthReports", null, "level" to "error")["reports"], "id"))
        assertEquals(listOf("h1"), names(f("getHealthReports", sales)["reports"], "id"))
        val me = Thread.currentThread().name
        // When filtered by its own thread name, the test thread must appear in the traces.
        assertTrue(me in names(f("getThreadTraces", null, "name" to me)["traces"]))
        f("getDefaultValidDataRule", sales, "name" to "r1").let {
            assertEquals("true", it["exist"])
            assertEquals(listOf(mapOf("name" to "S1", "filters" to listOf(mapOf("name" to "Account",
                "values" to listOf("Cash", "Debt"))))), j(it["validSets"]))
        }
        assertFalse("exist" in f("getDefaultValidDataRule", sales, "name" to "R2"))
        f("getCubeZipInfo", parts).let {
            val files = (j(it["files"]) as List<*>).associate { e -> (e as Map<*, *>)["path"] to e["length"] }
            // Every file under the cube directory must be listed once by its relative path, and
            // totalLength must be the sum of the lengths on disk.
            val disk = File(dir.toFile(), "Parts").walk().filter { f -> f.isFile }.toList()
            assertEquals(disk.size, files.size)
            assertTrue("metadata.json" in files && "2026/Amount/main.dat" in files)
            assertEquals(disk.sumOf { f -> f.length() }.toString(), it["totalLength"])
        }
        assertEquals(listOf("true", "Tax", "13"),
            f("getMemberInfo", sales, "dimension" to "ACCOUNT", "member" to "tax").let { listOf(it["exist"], it["name"], it["globalID"]) })
        // Tax belongs to Account, not Year, so no exist entry comes back.
        assertFalse("exist" in f("getMemberInfo", sales, "dimension" to "Year", "member" to "Tax"))
    }
}
