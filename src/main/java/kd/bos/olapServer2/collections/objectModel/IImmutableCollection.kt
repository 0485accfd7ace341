package kd.bos.olapServer2.collections.objectModel

interface IImmutableCollection<T> : Iterable<T> {
    val count: Int

    fun contains(element: T): Boolean
}
