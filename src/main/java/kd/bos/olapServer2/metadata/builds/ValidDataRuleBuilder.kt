package kd.bos.olapServer2.metadata.builds

import java.util.TreeSet
import kd.bos.olapServer2.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IMetadataElement
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

abstract class ValidDataRuleBuilder(override val name: String) : IMetadataElement {
    /** Checks the rule against [cube] and throws on the first fault. */
    abstract fun validate(cube: Cube)
}

/** Valid sets hold filter items of dimension names and member globalID strings. */
class DefaultValidDataRuleBuilder(name: String) : ValidDataRuleBuilder(name) {
    val validSets = NamedBuilderList<XValidSetBuilder>("ValidDataRule[$name]")

    /**
     * At least one set, set names valid and unique, each set with at least one filter item, each item
     * on a dimension of the cube with at least one member, each member a globalID of that dimension.
     */
    override fun validate(cube: Cube) {
        StringValidator.validate(name)
        if (validSets.isEmpty()) throw Res.getRuntimeException(Res.ValidDataRuleBuilderException_3, "ValidDataRule[$name]")
        val setNames = TreeSet(String.CASE_INSENSITIVE_ORDER)
        for (set in validSets) {
            StringValidator.validate(set.name)
            if (!setNames.add(set.name)) throw Res.getRuntimeException(Res.MetadataCollectionException_2, set.name, "ValidDataRule[$name]")
            val where = "$name.${set.name}"
            if (set.filterItems.isEmpty()) throw Res.getRuntimeException(Res.ValidDataRuleBuilderException_3, "ValidSet[$where]")
            for (f in set.filterItems) {
                val dimension = cube.dimensions.tryGet(f.dimension)
                    ?: throw Res.getRuntimeException(Res.ValidDataRuleBuilderException_1, f.dimension, cube.name, where)
                if (f.members.isEmpty()) throw Res.getRuntimeException(Res.ValidDataRuleBuilderException_3, "$where.${dimension.name}")
                val ids = dimension.members.mapTo(HashSet()) { it.globalID.toString() }
                f.members.firstOrNull { it !in ids }?.let {
                    throw Res.getRuntimeException(Res.ValidDataRuleBuilderException_2, it, dimension.name, where)
                }
            }
        }
    }

    companion object {
        /** A new rule builder of the item; the caller adds it to the cube builder. */
        @Suppress("UNUSED_PARAMETER")
        fun create(item: DefaultValidDataRuleMetadataItem, cube: Cube, cubeBuilder: CubeBuilder, info: MetadataCommandInfo): DefaultValidDataRuleBuilder =
            DefaultValidDataRuleBuilder(item.name).also { putValidSets(it, item, cube, info) }

        /**
         * Puts the item's sets into the cube builder's rule of that name, in place: a set of the same name is
         * replaced, others are appended. Merging one item twice gives what merging it once gives.
         */
        fun merge(item: DefaultValidDataRuleMetadataItem, cube: Cube, cubeBuilder: CubeBuilder, info: MetadataCommandInfo): DefaultValidDataRuleBuilder =
            (cubeBuilder.validDataRules[item.name] as DefaultValidDataRuleBuilder).also { putValidSets(it, item, cube, info) }

        /** Resolves the item's dimension name and member names; an unknown one throws. */
        fun buildDimensionFilter(cube: Cube, filterItem: DimensionFilterItem, info: MetadataCommandInfo): DimensionFilter {
            val dimension = cube.dimensions.tryGet(filterItem.name)
                ?: throw Res.getRuntimeException(Res.ValidDataRuleBuilderException_1, filterItem.name, cube.name, info)
            val members = filterItem.values.map {
                dimension.members.tryGet(it) ?: throw Res.getRuntimeException(Res.ValidDataRuleBuilderException_2, it, dimension.name, info)
            }
            return DimensionFilter(dimension, members.distinct())
        }

        private fun putValidSets(rule: DefaultValidDataRuleBuilder, item: DefaultValidDataRuleMetadataItem, cube: Cube, info: MetadataCommandInfo) {
            for (setItem in item.validSets) {
                val set = XValidSetBuilder(setItem.name)
                setItem.filters.mapTo(set.filterItems) { f ->
                    val filter = buildDimensionFilter(cube, f, info)
                    XDimensionFilterBuilder().apply {
                        dimension = filter.dimension.name
                        members = filter.members.map { it.globalID.toString() }.toTypedArray()
                    }
                }
                val i = rule.validSets.indexOfFirst { it.name.equals(setItem.name, true) }
                if (i < 0) rule.validSets.add(set) else rule.validSets[i] = set
            }
        }
    }
}

class XValidSetBuilder(override val name: String) : IMetadataElement {
    val filterItems: MutableList<XDimensionFilterBuilder> = ArrayList()
}

/** [dimension] is a dimension name, [members] are member globalID strings. */
class XDimensionFilterBuilder {
    var dimension: String = ""
    var members: Array<String> = emptyArray()
}
