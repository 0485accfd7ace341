package kd.bos.olapServer2.metadata

import java.util.TreeMap
import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.tools.Res

/**
 * Elements in a fixed order, found by name without regard to case; a name may appear only once.
 * [parent] names the owner in messages (subclasses may override getParentName instead).
 */
open class ArrayMetadataCollection<T : IMetadataElement>(private val elements: Array<T>, private val parent: String = "")
    : IImmutableCollection<T> {
    private val byName = TreeMap<String, T>(String.CASE_INSENSITIVE_ORDER).also { map ->
        for (e in elements) {
            if (map.putIfAbsent(e.name, e) != null) throw Res.getRuntimeException(Res.MetadataCollectionException_2, e.name, parent)
        }
    }

    override val count: Int get() = elements.size

    override fun iterator(): Iterator<T> = elements.iterator()

    override fun contains(element: T): Boolean = byName[element.name] === element

    fun contains(name: String): Boolean = byName.containsKey(name)

    fun tryGet(name: String): T? = byName[name]

    operator fun get(name: String): T =
        byName[name] ?: throw Res.getRuntimeException(Res.MetadataCollectionException_1, name, getParentName())

    open fun getParentName(): String = parent
}
