package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.IMetadataElement
import kd.bos.olapServer2.tools.Res

/** A builder list whose elements are found by name without regard to case. */
class NamedBuilderList<T : IMetadataElement>(private val parentName: String) : ArrayList<T>() {
    fun tryGet(name: String): T? = firstOrNull { it.name.equals(name, true) }

    operator fun get(name: String): T =
        tryGet(name) ?: throw Res.getRuntimeException(Res.MetadataCollectionException_1, name, parentName)

    fun contains(name: String): Boolean = tryGet(name) != null

    /** Removes every element of that name. */
    fun remove(name: String): Boolean = removeIf { it.name.equals(name, true) }
}
