package kd.bos.olapServer2

import java.io.File
import java.math.BigDecimal
import java.util.BitSet

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MeasureBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.XDimensionFilterBuilder
import kd.bos.olapServer2.metadata.builds.XValidSetBuilder
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * The tests' cube: Year (2025=1, 2026=2), Account (Cash=11, Debt=12, Tax=13), measure Amount; by default
 * rule R1 with set S1 "Account in Cash, Debt", so rows on Tax are invalid.
 */
object TestCubes {
    fun cube(name: String = "Sales", partitioned: Boolean = false,
             vararg rules: DefaultValidDataRuleBuilder = arrayOf(rule("R1", "S1", "Account" to listOf(11, 12)))): Cube =
        CubeBuilder(name).apply {
            dimensions.add(DimensionBuilder("Year", mutableListOf(MemberBuilder("2025", 1), MemberBuilder("2026", 2))))
            dimensions.add(DimensionBuilder("Account",
                mutableListOf(MemberBuilder("Cash", 11), MemberBuilder("Debt", 12), MemberBuilder("Tax", 13))))
            measures.add(MeasureBuilder("Amount", OlapDataTypes.decimal))
            if (partitioned) partitionDimensions.add("Year")
            validDataRules.addAll(rules)
        }.build()

    /** A rule with one valid set of (dimension, member globalIDs) filters. */
    fun rule(name: String, set: String, vararg filters: Pair<String, List<Int>>) = DefaultValidDataRuleBuilder(name).apply {
        validSets.add(XValidSetBuilder(set).apply {
            filters.forEach { (dim, ids) ->
                filterItems.add(XDimensionFilterBuilder().apply {
                    dimension = dim
                    members = ids.map { it.toString() }.toTypedArray()
                })
            }
        })
    }

    /** Writes rows of (Year, Account) globalIDs, Amount = the row's index, through a writer of the cube. */
    fun write(cw: CubeWorkspace, vararg rows: Pair<Int, Int>, redo: Boolean = false) {
        cw.createWriter(null, null, redo).use { writer ->
            rows.forEachIndexed { i, (year, account) ->
                writer.write(InputRow(cw.metadata).apply {
                    keys[0] = year
                    keys[1] = account
                    values[0] = BigDecimal(i)
                })
            }
        }
    }

    /** The rows of a storage unit whose bit is set in its "invalid" bitmap file. */
    fun invalidRows(unit: AbstractCubeWorkspace): List<Long> =
        File(unit.path, "invalid.bmp").takeIf { it.exists() }?.let { f -> BitSet.valueOf(f.readBytes()).stream().toArray().map { it.toLong() } } ?: listOf()
}
