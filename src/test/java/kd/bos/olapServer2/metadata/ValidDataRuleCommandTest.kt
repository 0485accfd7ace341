/*
 * Tests how the valid data rule commands drop, alter and repair rules, valid sets, dimension
 * filters and filter members. It checks that each change reaches metadata.json, the loaded cube
 * and every storage unit's invalid bitmap. The first test fixes the filter's logic: rules are
 * ANDed, the sets of a rule are ORed and the filters of a set are ANDed.
 */
package kd.bos.olapServer2.metadata

import java.io.File
import java.nio.file.Path
import kd.bos.olapServer2.TestCubes
import kd.bos.olapServer2.TestCubes.rule
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.CommandTypes.*
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeys
import kd.bos.olapServer2.dataSources.*
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ValidDataRuleCommandTest {
    @TempDir
    lateinit var dir: Path
    private val olap by lazy { OlapWorkspace(dir.toString()) }

    @AfterEach
    fun close() = olap.close()

    /**
     * Saves a cube, partitioned by Year if byYear is set, and writes the rows as (Year, Account)
     * globalIDs in the order given.
     */
    private fun ws(name: String, vararg rules: DefaultValidDataRuleBuilder, rows: List<Pair<Int, Int>> = emptyList(), byYear: Boolean = false) =
        olap.saveCube(TestCubes.cube(name, byYear, *rules)).also { TestCubes.write(it, *rows.toTypedArray()) }

    /**
     * The owner suffix is added to the cube name. "" addresses the cube's rule list, ".R1" a rule
     * and ".R1.S1" a valid set. The name picks the element to act on.
     */
    private fun run(cw: CubeWorkspace, action: CommandTypes, owner: String, name: String = "", vararg items: MetadataItem) =
        ValidDataRuleMetadataCommand(MetadataCommandInfo(MetadataTypes.ValidDataRule, action,
            cw.metadata.name + owner, name, items.toList()), cw).execute()

    private fun set(name: String, vararg f: Pair<String, List<String>>) =
        DefaultValidSetItem(name, f.map { DimensionFilterItem(it.first, it.second.toMutableList()) })

    /**
     * Renders rules as name:sets, for example R1:S1[Account=Cash|Debt]. Rules are joined by ';',
     * sets by ',' and each filter sits in brackets.
     */
    private fun text(c: Cube) = c.validDataRules.joinToString(";") { r ->
        r.name + ":" + (r as DefaultValidDataRule).validSets.joinToString(",") { s ->
            s.name + s.filterItems.joinToString("") { "[${it.dimension.name}=${it.members.joinToString("|") { m -> m.name }}]" }
        }
    }

    /** The rules in metadata.json and in the loaded cube, and each unit's rows in the "invalid" bitmap ("0,1|0"). */
    private fun check(cw: CubeWorkspace, rules: String, invalid: String = "") {
        // Rebuilding the cube from metadata.json proves the change was saved to disk, not only
        // applied to the cube in memory.
        assertEquals(rules, text(CubeBuilder.fromJson(File(dir.toFile(), "${cw.metadata.name}/metadata.json").readText()).build()))
        assertEquals(rules, text(cw.metadata))
        assertEquals(invalid, cw.partitionWorkspaces.joinToString("|") { TestCubes.invalidRows(it).joinToString(",") })
    }

    @Test
    fun validFilterAndsRulesOrsSetsAndsItems() {
        val r1 = rule("R1", "S1", "Account" to listOf(11, 12))
        r1.validSets.add(rule("", "S2", "Year" to listOf(2), "Account" to listOf(13)).validSets[0])
        val r2 = rule("R2", "S1", "Year" to listOf(1))
        r2.validSets.add(rule("", "S2", "Account" to listOf(13)).validSets[0])
        val filter = TestCubes.cube("Sales", false, r1, r2).validDataRules.validFilter
        val rows = listOf(1 to 11, 1 to 13, 2 to 13, 2 to 11)
        // Trace: (2025, Cash) passes both rules through their S1. (2025, Tax) fails R1, because S2
        // needs 2026. (2026, Tax) passes both rules through their S2. (2026, Cash) fails R2,
        // because it has neither Year 2025 nor Tax.
        assertEquals(listOf(true, false, true, false), rows.map { (y, a) ->
            filter.match(object : IDimensionKeys { override fun get(position: Int) = if (position == 0) y else a })
        })
        // With no rules, the filter is the AlwaysTrueDimensionKeysFilter object, so every row is
        // valid.
        assertSame(AlwaysTrueDimensionKeysFilter, TestCubes.cube("Sales", false, *arrayOf()).validDataRules.validFilter)
    }

    @Test
    fun ruleDropAndRepair() {
        val cw = ws("Sales", rule("R1", "S1", "Account" to listOf(11, 12)), rule("R2", "S1", "Account" to listOf(12)),
            rows = listOf(1 to 11, 1 to 13, 2 to 11), byYear = true)
        // The units are the 2025 and 2026 partitions. Every row fails, because each holds Cash or
        // Tax while R2 allows only Debt.
        check(cw, "R1:S1[Account=Cash|Debt];R2:S1[Account=Debt]", "0,1|0")
        assertTrue(assertThrows<RuntimeException> { run(cw, drop, "", "Nope") }.message!!.contains("Nope"))
        run(cw, drop, "", "r2") // no row holds Debt, yet every row's validity may change
        check(cw, "R1:S1[Account=Cash|Debt]", "1|")
        // Repair with an empty owner replaces the whole rule list, so R3 alone now marks the two
        // Cash rows invalid.
        run(cw, repair, "", "", DefaultValidDataRuleMetadataItem("R3").apply { validSets = listOf(set("S1", "Account" to listOf("Tax"))) })
        check(cw, "R3:S1[Account=Tax]", "0|0")
        run(cw, drop, "", "R3")
        // With no rules left, every row is valid, so both units show empty lists.
        check(cw, "", "|")
        val empty = ws("Empty", rule("R1", "S1", "Account" to listOf(11)), rule("R2", "S1", "Year" to listOf(2)))
        run(empty, drop, "", "R1")
        check(empty, "R2:S1[Year=2026]")
    }

    @Test
    fun validSetAlterDropRepair() {
        val cw = ws("Sales", rule("R1", "S1", "Account" to listOf(11, 12)), rows = listOf(1 to 11, 1 to 13, 2 to 13))
        run(cw, alter, ".R1", "", set("S2", "Year" to listOf("2026"), "Account" to listOf("Tax")), set("S3", "Account" to listOf("Debt")))
        // Row 2, (2026, Tax), now passes through S2, so only row 1 is invalid.
        check(cw, "R1:S1[Account=Cash|Debt],S2[Year=2026][Account=Tax],S3[Account=Debt]", "1")
        run(cw, alter, ".R2", "", set("S1", "Account" to listOf("Debt"))) // a new rule no row passes
        check(cw, "R1:S1[Account=Cash|Debt],S2[Year=2026][Account=Tax],S3[Account=Debt];R2:S1[Account=Debt]", "0,1,2")
        run(cw, drop, ".R2", "S1") // its last set: the rule goes, and no row holds Debt
        check(cw, "R1:S1[Account=Cash|Debt],S2[Year=2026][Account=Tax],S3[Account=Debt]", "1")
        run(cw, drop, ".R1", "S2")
        check(cw, "R1:S1[Account=Cash|Debt],S3[Account=Debt]", "1,2")
        run(cw, alter, ".R1", "", set("S1", "Account" to listOf("Debt"))) // replaces S1; no row holds Debt
        // Altering with an existing set name replaces that set in place, so S1 keeps its position
        // before S3.
        check(cw, "R1:S1[Account=Debt],S3[Account=Debt]", "0,1,2")
        run(cw, repair, ".R1", "S1", set("S1", "Account" to listOf("Tax", "Nope"), "Foo" to listOf("x")))
        // Repair by set name drops the unknown member Nope and the unknown dimension Foo, and the
        // repaired S1 moves to the end. Only the Cash row fails.
        check(cw, "R1:S3[Account=Debt],S1[Account=Tax]", "0")
        run(cw, drop, ".R1", "S3")
        run(cw, drop, ".R1", "S1")
        check(cw, "")
        // R1 was removed along with its last set, so another drop under it throws.
        assertThrows<RuntimeException> { run(cw, drop, ".R1", "S1") }
        val empty = ws("Empty", rule("R1", "S1", "Account" to listOf(11)))
        run(empty, alter, ".R1", "", set("S2", "Year" to listOf("2025")))
        check(empty, "R1:S1[Account=Cash],S2[Year=2025]")
        run(empty, repair, ".R1", "", set("S1", "Account" to listOf("Tax"))) // the item names the set
        check(empty, "R1:S2[Year=2025],S1[Account=Tax]")
    }

    @Test
    fun setDimensionAndFilterItemDrop() {
        val cw = ws("Sales", rule("R1", "S1", "Account" to listOf(11, 12), "Year" to listOf(2)), rows = listOf(1 to 11, 1 to 13))
        // The set needs Cash or Debt, and also 2026, so both 2025 rows fail.
        check(cw, "R1:S1[Account=Cash|Debt][Year=2026]", "0,1")
        run(cw, drop, ".R1.S1", "Year") // no row holds 2026
        check(cw, "R1:S1[Account=Cash|Debt]", "1")
        run(cw, drop, ".R1.S1", "", set("S1", "Account" to listOf("Debt"))) // only Debt leaves the item
        check(cw, "R1:S1[Account=Cash]", "1")
        run(cw, drop, ".R1.S1", "", set("S1", "Account" to listOf("Cash"))) // the item empties, and the rule goes
        check(cw, "")
        val two = ws("Two", rule("R1", "S1", "Account" to listOf(11, 12)), rule("R2", "S1", "Year" to listOf(2), "Account" to listOf(11)),
            rows = listOf(1 to 11, 1 to 12))
        // Dropping the item's only member removes the whole Year filter, so R2 keeps just Cash and
        // row 1, Debt, fails.
        run(two, drop, ".R2.S1", "", set("S1", "Year" to listOf("2026"))) // no row holds 2026
        check(two, "R1:S1[Account=Cash|Debt];R2:S1[Account=Cash]", "1")
        run(two, drop, ".R2.S1", "Account")
        check(two, "R1:S1[Account=Cash|Debt]")
        // R2 was removed along with its last filter, so dropping under it again throws.
        assertThrows<RuntimeException> { run(two, drop, ".R2.S1", "Account") }
        val dup = ws("Dup", rule("R1", "S1", "Account" to listOf(11, 12), "Account" to listOf(11)), rows = listOf(1 to 12))
        run(dup, drop, ".R1.S1", "Account") // both items go, and with them the only rule
        check(dup, "")
        val empty = ws("Empty", rule("R1", "S1", "Account" to listOf(11), "Year" to listOf(1)))
        run(empty, drop, ".R1.S1", "", set("S1", "Year" to listOf("2025")))
        check(empty, "R1:S1[Account=Cash]")
    }
}
