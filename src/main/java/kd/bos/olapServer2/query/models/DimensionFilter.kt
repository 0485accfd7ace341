package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.computingEngine.IDimensionKeys
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/** Matches a row whose key on [dimension] is one of [members]' globalIDs. */
class DimensionFilter(val dimension: Dimension, val members: Collection<Member>)
    : Collection<Member> by members, IDimensionKeysFilter {
    private val keys = members.mapTo(HashSet()) { it.globalID }

    override fun match(keys: IDimensionKeys): Boolean = this.keys.contains(keys[dimension.position])

    override fun freeze() {}
}

/** A filter over child filters, fixed once frozen. */
abstract class CompositeFilter : IDimensionKeysFilter {
    protected val filters = ArrayList<IDimensionKeysFilter>()
    private var frozen = false

    fun add(filter: IDimensionKeysFilter) {
        check(!frozen)
        filters.add(filter)
    }

    override fun freeze() {
        if (!frozen) filters.forEach { it.freeze() }
        frozen = true
    }
}

/** Matches when every child matches; with no child it matches every row. */
class AndFilter : CompositeFilter() {
    val size: Int get() = filters.size

    override fun match(keys: IDimensionKeys): Boolean = filters.all { it.match(keys) }
}

/** Matches when some child matches; with no child it matches no row. */
class OrFilter : CompositeFilter() {
    override fun match(keys: IDimensionKeys): Boolean = filters.any { it.match(keys) }
}
