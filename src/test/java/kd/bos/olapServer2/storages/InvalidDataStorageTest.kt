/*
 * Tests how invalid-data bitmaps follow writes, rebuilds and metadata events. ws saves a cube with
 * rule R1 and writes rows, tmp builds the same cube with another rule, and invalid lists the
 * marked row numbers of each partition unit. Writers mark rows against a cube's rule and can skip
 * partitions named in a BitSet, and the cleaner drops every bitmap. Events on the metadata storage
 * drop Year members, change the measure type or update the rule, and report which partitions they
 * skip.
 */
package kd.bos.olapServer2.storages

import java.io.File
import java.nio.file.Path
import java.util.BitSet
import kd.bos.olapServer2.TestCubes
import kd.bos.olapServer2.TestCubes.rule
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapCleaner
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapWriter
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class InvalidDataStorageTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Lazy, so the workspace opens on dir only after JUnit has injected it.
     */
    private val olap by lazy { OlapWorkspace(dir.toString()) }
    /**
     * Rule R3 on S1, with Account limited to key 13.
     */
    private val taxOnly = rule("R3", "S1", "Account" to listOf(13))

    @AfterEach
    fun close() = olap.close()

    /** Cube "Sales" without partitions, or "P" partitioned by Year (units 2025, 2026), with rule R1 "Account in Cash, Debt". */
    private fun ws(partitioned: Boolean, vararg rows: Pair<Int, Int>) =
        olap.saveCube(TestCubes.cube(name(partitioned), partitioned)).also { TestCubes.write(it, *rows) }

    private fun name(partitioned: Boolean) = if (partitioned) "P" else "Sales"
    private fun tmp(partitioned: Boolean, rule: DefaultValidDataRuleBuilder) = TestCubes.cube(name(partitioned), partitioned, rule)
    private fun invalid(cw: CubeWorkspace) = cw.partitionWorkspaces.map { TestCubes.invalidRows(it) }
    private fun file(path: String) = File(dir.toFile(), path)

    @Test
    fun rowsWrittenInBatchesAreMarkedByTheFormalWriter() {
        for (p in listOf(false, true)) {
            val cw = ws(p, 1 to 11, 1 to 13)
            TestCubes.write(cw, 2 to 13, 1 to 12)
            // Account 13 is outside R1, so (1,13) and (2,13) are marked: rows 1 and 2 without
            // partitions, or row 1 of 2025 and row 0 of 2026 with them.
            assertEquals(if (p) listOf(listOf(1L), listOf(0L)) else listOf(listOf(1L, 2L)), invalid(cw))
        }
    }

    @Test
    fun formalWriterSkipsMarkedPartitions() {
        val p = ws(true, 1 to 11, 1 to 13, 2 to 11)
        // Replaces the rule of P with R4, which limits Year to 1 and Account to 13.
        olap.saveCube(tmp(true, rule("R4", "S1", "Year" to listOf(1), "Account" to listOf(13))))
        InvalidDataBitmapWriter.create(p).setBitMap(p.metadata, BitSet().apply { set(1) })
        // In 2025 only (1,11) breaks R4, and 2026, which is set in the BitSet, gets no marks.
        assertEquals(listOf(listOf(0L), listOf()), invalid(p))
    }

    @Test
    fun rebuildWritersRefreshRowsAddedMeanwhile() {
        for ((p, rows) in listOf(false to arrayOf(1 to 11, 1 to 13), true to arrayOf(1 to 11))) {
            val cw = ws(p, *rows)
            // The same cube under R3, where only Account 13 is valid.
            val cube = tmp(p, taxOnly)
            InvalidDataBitmapWriter.createReBuild(cw).use { w ->
                w.setBitMap(cube, BitSet())
                // Rows written while the rebuild writer is open are covered by refreshSetBitMap.
                TestCubes.write(cw, 1 to 12, 2 to 13, 2 to 11)
                w.refreshSetBitMap(cube)
                w.flush()
            }
            // Under R3, every row with Account 11 or 12 is marked: rows 0, 2 and 4 of five without
            // partitions, or rows 0 and 1 of 2025 and row 1 of 2026 with them.
            assertEquals(if (p) listOf(listOf(0L, 1L), listOf(1L)) else listOf(listOf(0L, 2L, 4L)), invalid(cw))
        }
        val cw = olap.saveCube(TestCubes.cube("Q", true)).also { TestCubes.write(it, 1 to 11, 2 to 11) }
        val cube = TestCubes.cube("Q", true, taxOnly)
        InvalidDataBitmapWriter.createReBuild(cw).use { w ->
            w.setBitMap(cube, BitSet().apply { set(1) }) // 2026 is skipped here, then gets a row
            TestCubes.write(cw, 2 to 13)
            w.refreshSetBitMap(cube)
            w.flush()
        }
        // After the refresh, 2026 is marked in full, (2,11) included, even though setBitMap
        // skipped it.
        assertEquals(listOf(listOf(0L), listOf(0L)), invalid(cw))
    }

    @Test
    fun cleanerDeletesEveryUnitsBitmap() {
        for (p in listOf(false, true)) {
            val cw = ws(p, 1 to 13, 2 to 13)
            val version = cw.metadata.validDataRules.validDataRuleResourceVersion
            // The clean raises validDataRuleResourceVersion by one.
            InvalidDataBitmapCleaner(cw).clean()
            assertTrue(invalid(cw).all { it.isEmpty() })
            assertEquals(version + 1, cw.metadata.validDataRules.validDataRuleResourceVersion)
        }
    }

    @Test
    fun dropMemberOfPartitionDimension() {
        val cw = ws(true, 1 to 11)
        val year = cw.metadata.dimensions["Year"]
        val drop = { allow: Boolean -> DropMemberEvent(cw.metadata, year, listOf(year.members["2026"]), allow) }
        assertTrue(file("P/2026").exists())
        cw.metadataStorage.invokeEvent(drop(false)) // no rows: the directory goes
        assertFalse(file("P/2026").exists())
        TestCubes.write(cw, 2 to 11)
        // With a row in 2026, a drop that does not allow references fails and keeps the
        // partition's files.
        assertThrows<RuntimeException> { cw.metadataStorage.invokeEvent(drop(false)) }
        assertTrue(file("P/2026/Year.keys").exists())
        val allowed = drop(true)
        // Allowing references drops 2026 together with its row and sets hasReference; 2025 is
        // untouched.
        cw.metadataStorage.invokeEvent(allowed)
        assertTrue(allowed.hasReference)
        assertFalse(file("P/2026").exists())
        assertTrue(file("P/2025/Year.keys").exists())
    }

    @Test
    fun decimalToObjectDeletesMeasureFiles() {
        val cw = ws(true, 1 to 11) // partition 2026 has no rows, only the files made with the unit
        val alter = { type: OlapDataTypes -> cw.metadataStorage.invokeEvent(AlterMeasureEvent(cw.metadata.name, cw.metadata.measures.toList(), type)) }
        alter(OlapDataTypes.decimal)
        assertTrue(listOf("P/2025", "P/2026").all { file("$it/Amount/main.dat").exists() && file("$it/Amount/flags.dat").exists() })
        // Changing the type to object deletes main.dat and flags.dat in both units.
        alter(OlapDataTypes.`object`)
        assertFalse(listOf("P/2025", "P/2026").any { file("$it/Amount/main.dat").exists() || file("$it/Amount/flags.dat").exists() })
    }

    @Test
    fun validRuleUpdateMarksSkipOrSetPartitions() {
        val cw = ws(false, 1 to 11)
        val account = cw.metadata.dimensions["Account"]
        // With the single row at Account 11, a rule naming Tax skips the unit and only updates
        // metadata; a rule naming Cash does neither.
        for ((member, skip) in listOf("Tax" to true, "Cash" to false)) {
            val e = ValidDataRuleUpdateEvent(cw.metadata, mapOf(account to arrayOf(account.members[member])))
            cw.metadataStorage.invokeEvent(e)
            assertEquals(skip, e.skipPartitions[0])
            assertEquals(skip, e.onlyUpdateMetadata)
        }
        val p = ws(true, 1 to 11, 2 to 11)
        val d = p.metadata.dimensions
        val e = ValidDataRuleUpdateEvent(p.metadata, mapOf(d["Year"] to arrayOf(d["Year"].members["2026"]),
            d["Account"] to arrayOf(d["Account"].members["Tax"])))
        p.metadataStorage.invokeEvent(e)
        // Only 2025 is skipped, so the event does more than update metadata.
        assertEquals(BitSet().apply { set(0) }, e.skipPartitions)
        assertFalse(e.onlyUpdateMetadata)
    }
}
