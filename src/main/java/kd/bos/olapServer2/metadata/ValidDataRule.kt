package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.query.models.DimensionFilter

abstract class ValidDataRule(override val name: String) : IMetadataElement

/** A row passes the rule when it passes one of its valid sets. */
class DefaultValidDataRule(name: String, val validSets: ArrayMetadataCollection<XValidSet>) : ValidDataRule(name)

/** A row is in the set when it passes every filter item; several items may filter one dimension. */
class XValidSet(override val name: String, items: List<XDimensionFilter>) : IMetadataElement {
    val filterItems: IImmutableCollection<XDimensionFilter> = object : IImmutableCollection<XDimensionFilter> {
        override val count: Int get() = items.size
        override fun iterator(): Iterator<XDimensionFilter> = items.iterator()
        override fun contains(element: XDimensionFilter): Boolean = items.contains(element)
    }
}

class XDimensionFilter(val dimension: Dimension, val members: Collection<Member>) {
    fun toDimensionFilter(): DimensionFilter = DimensionFilter(dimension, members)
}
