// A plain stand-in for the storage engine's query bitmap (the rows a query selects).
package kd.bos.olapServer2.collections

import java.util.BitSet

interface IQueryBitmap {
    /** True when no row at or after [from] is set, so afterValueIsZero(0) means empty. */
    fun afterValueIsZero(from: Long): Boolean
}

internal class BitSetQueryBitmap(private val bits: BitSet) : IQueryBitmap {
    override fun afterValueIsZero(from: Long) = bits.nextSetBit(from.toInt()) < 0
}
