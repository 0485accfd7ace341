/*
 * Decodes one key entry into a temp file and derives the dimension and partition names from
 * relativePath. close deletes the temp file.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.Paths

internal class KeyFileRecovery(inputStream: DataInputStream, fileVersion: Int):
        BaseRecovery(inputStream, fileVersion), Closeable {
    private var tempFile:File? = null

    /**
     * The temp file is created on the first call with relativePath as its prefix, then reused on
     * later calls.
     */
    fun getFilePath() = this.tempFile.let{
        if (it == null) this.relativePath.let {
            ITempFolder.createTempFile(it, "").also{ this.tempFile = it }
        } else it
    }

    fun writeToTemp(decoder: Decoder) {
        this.writeToFile(decoder, this.getFilePath())
    }

    /**
     * Drops the last five characters; for example, "abcdefgh" gives "abc".
     */
    val dimensionName get() = this.relativePath.substring(0, this.relativePath.length-5)

    override fun close() {
        this.tempFile?.delete()
    }

    /**
     * When Paths.get yields no parent, the name falls back to the text before the first backslash,
     * so "p1\\d" gives "p1". Without a backslash the name is empty.
     */
    val partitionName: String
        get() =  (Paths.get(this.relativePath).parent?.toString())
                .let{ it ?:
                if (this.relativePath.contains(windowFileSplit))
                    this.relativePath.split(windowFileSplit)[0]
                else "" }

    companion object {
        private const val windowFileSplit = '\\'
    }
}
