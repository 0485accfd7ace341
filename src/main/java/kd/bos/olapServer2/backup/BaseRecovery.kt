package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer2.common.safeOutputStream

/**
 * One manifest entry of a `<cube>.backup`, read after its type byte: content length, path byte count, UTF-8 path.
 */
internal abstract class BaseRecovery(private val inputStream: DataInputStream, protected val fileVersion: Int) {
    private val contentLength: Long
    internal val relativePath: String

    init {
        contentLength = inputStream.readLong()
        val n = inputStream.readInt()
        relativePath = String(ByteArray(n).also { inputStream.readFully(it) }, Charsets.UTF_8)
    }

    /**
     * The contents are raw LZMA streams without end marker laid back to back, so the entry's length is the only stop.
     */
    fun writeToFile(decoder: Decoder, file: File) {
        file.safeOutputStream().buffered().use {
            check(decoder.Code(inputStream, it, contentLength)) { "Corrupt backup content: $relativePath" }
        }
    }

    companion object {
        const val FILE_VERSION = 1
    }
}
