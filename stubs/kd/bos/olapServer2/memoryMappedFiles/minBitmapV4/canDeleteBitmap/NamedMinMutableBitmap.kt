// A plain stand-in for the engine's named memory-mapped row bitmap: a java.util.BitSet saved to a file.
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap

import java.io.File
import java.util.BitSet

import kd.bos.olapServer2.storages.writeFile

/** Bit i is row i; the file holds BitSet.toByteArray() and is written on flush. */
class NamedMinMutableBitmap internal constructor(internal var file: File) {
    private val bits = if (file.exists()) BitSet.valueOf(file.readBytes()) else BitSet()

    @Synchronized
    fun set(index: Long) = bits.set(Math.toIntExact(index))

    val cardinality: Int
        @Synchronized get() = bits.cardinality()

    @Synchronized
    fun flush() = writeFile(file, bits.toByteArray())
}
