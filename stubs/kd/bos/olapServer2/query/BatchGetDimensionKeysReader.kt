// A plain stand-in for the query engine's row-key reader over key columns held in memory.
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.BatchGetImmutableListInt
import kd.bos.olapServer2.computingEngine.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

/**
 * Walks rows 0 until rowCount (or from [position]); each row fills the listed columns' keys at
 * their dimension positions, other slots keep -1.
 */
class BatchGetDimensionKeysReader(metadata: Cube, private val rowCount: Long, private val lists: Array<BatchGetImmutableListInt>) {
    private val keys = IntArray(metadata.dimensions.count) { -1 }
    private var nextIndex = 0L

    val current: IDimensionKeys = ArrayDimensionKeys(keys)
    var currentIndex = -1L
        private set

    fun position(row: Long) {
        nextIndex = row
    }

    fun next(): Boolean {
        if (nextIndex >= rowCount) return false
        currentIndex = nextIndex++
        val i = currentIndex.toInt()
        for (l in lists) keys[l.dimensionPosition] = l.list[i]
        return true
    }
}

/** A row's member keys by dimension position over an array. */
internal class ArrayDimensionKeys(private val keys: IntArray) : IDimensionKeys {
    override fun get(position: Int) = keys[position]
}
