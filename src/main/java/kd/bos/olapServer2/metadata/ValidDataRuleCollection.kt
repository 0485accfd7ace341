/*
 * Holds a cube's valid data rules, a resource version counter, and one combined filter built from
 * them. The filter ANDs all rules together; each rule ORs its valid sets, and each set ANDs the
 * dimension filters of its filter items. With no rules, the shared always-true filter is used
 * instead.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.OrFilter

class ValidDataRuleCollection(elements: Array<ValidDataRule>, private val parentName: String)
    : ArrayMetadataCollection<ValidDataRule>(elements) {
    /**
     * The rebuilder compares and increments this value to detect rule changes that happened while
     * it worked.
     */
    var validDataRuleResourceVersion: Long = 0

    /**
     * Built on first access and frozen, and never recomputed for this collection instance.
     */
    val validFilter: IDimensionKeysFilter by lazy {
        val filter = buildValidFilter()
        filter?.apply { freeze() } ?: AlwaysTrueDimensionKeysFilter
    }

    /**
     * 获取元素父节点名
     */
    override fun getParentName(): String {
        return "Cube[$parentName]"
    }

    private fun buildValidFilter(): AndFilter? {
        val resultFilter = AndFilter()
        forEach { rule ->
            val orFilter = OrFilter()
            if (rule is DefaultValidDataRule) {
                rule.validSets.forEach { validSet ->
                    val andFilter = AndFilter()
                    validSet.filterItems.forEach { filterItem ->
                        andFilter.add(filterItem.toDimensionFilter())
                    }
                    orFilter.add(andFilter)
                }
            } else {
                // Only DefaultValidDataRule can become a filter, so any other rule type makes the
                // first read of validFilter throw.
                throw NotSupportedException()
            }
            resultFilter.add(orFilter)
        }
        // Null tells validFilter to fall back to the always-true filter.
        return if (resultFilter.size > 0) resultFilter else null
    }
}
