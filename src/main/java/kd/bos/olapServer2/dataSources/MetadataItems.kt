/*
 * Named items a metadata command carries: valid-data rules, their valid sets, and per-dimension
 * member filters.
 */
package kd.bos.olapServer2.dataSources

abstract class MetadataItem(val name: String)

abstract class ValidDataRuleMetadataItem(name: String) : MetadataItem(name)

class DefaultValidDataRuleMetadataItem(name: String) : ValidDataRuleMetadataItem(name) {
    /**
     * Starts empty and is filled after construction, so a rule without sets has an empty list.
     */
    var validSets: List<DefaultValidSetItem> = emptyList()
}

class DefaultValidSetItem(name: String, val filters: List<DimensionFilterItem>) : MetadataItem(name)

/** [name] is a dimension name, [values] are member names. */
class DimensionFilterItem(val name: String, val values: MutableList<String>)
