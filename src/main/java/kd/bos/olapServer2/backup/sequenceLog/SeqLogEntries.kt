package kd.bos.olapServer2.backup.sequenceLog

import SevenZip.Compression.LZMA.Decoder
import SevenZip.Compression.LZMA.Encoder
import SevenZip.ICodeProgress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.SequenceInputStream
import java.time.LocalDateTime
import java.util.Collections
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.Res

/**
 * A run of records with ids start..end (end = start - 1 when empty) written between startTime and endTime.
 */
abstract class SeqLogEntry {
    abstract val start: Long
    abstract val end: Long
    abstract val startTime: LocalDateTime?
    abstract val endTime: LocalDateTime?
}

/**
 * A finished plain log file: one record per line, no head.
 */
open class SeqLogFileEntry(val file: File,
                           override val start: Long,
                           override val end: Long,
                           override val startTime: LocalDateTime,
                           override val endTime: LocalDateTime) : SeqLogEntry() {
    override fun toString(): String = file.toString()
}

/**
 * A finished V2 log file: its first line is the head naming the fields.
 */
class SeqLogV2FileEntry(file: File, start: Long, end: Long, startTime: LocalDateTime, endTime: LocalDateTime)
    : SeqLogFileEntry(file, start, end, startTime, endTime)

/**
 * Consecutive log files packed and LZMA-compressed into one: the 5 coder property bytes, the unpacked
 * size (-1: up to the end marker), then for each file its name, length and bytes.
 */
class SeqLog7zEntry(val file: File,
                    override val start: Long,
                    override val end: Long,
                    override val startTime: LocalDateTime,
                    override val endTime: LocalDateTime) : SeqLogEntry() {
    companion object {
        /**
         * Packs source into rootPath/target (written as target.tmp, then renamed); source files are kept.
         * Stops with the token's CancellationException when it is cancelled.
         */
        fun create7zFile(rootPath: String,
                         target: String,
                         source: Array<SeqLogFileEntry>,
                         @Suppress("UNUSED_PARAMETER") strategy: SeqLogNameStrategy,
                         token: IContinueToken): SeqLog7zEntry {
            val file = Paths.toFile(rootPath, target)
            val temp = Paths.toFile(rootPath, "$target.tmp")
            try {
                token.canContinue()
                val parts = source.flatMap { listOf(packHead(it.file), it.file.inputStream()) }
                SequenceInputStream(Collections.enumeration(parts)).use { input ->
                    DataOutputStream(temp.outputStream().buffered()).use { out ->
                        val encoder = Encoder()
                        encoder.SetDictionarySize(1 shl 20)
                        encoder.SetEndMarkerMode(true)
                        encoder.WriteCoderProperties(out)
                        out.writeLong(-1)
                        encoder.Code(input, out, -1, -1, ICodeProgress { _, _ -> token.canContinue() })
                    }
                }
                if (!temp.renameTo(file)) {
                    throw Res.getRuntimeException(Res.SeqLog7zEntryException_1, file)
                }
            } catch (e: Throwable) {
                temp.delete()
                throw e
            }
            return SeqLog7zEntry(file, source.first().start, source.last().end, source.first().startTime,
                    source.last().endTime)
        }

        private fun packHead(file: File): InputStream {
            val head = ByteArrayOutputStream()
            DataOutputStream(head).use {
                it.writeUTF(file.name)
                it.writeLong(file.length())
            }
            return ByteArrayInputStream(head.toByteArray())
        }
    }

    /**
     * Each packed file's name and content, in packing order.
     */
    internal fun unpack(): List<Pair<String, ByteArray>> {
        val unpacked = ByteArrayOutputStream()
        DataInputStream(file.inputStream().buffered()).use { input ->
            val properties = ByteArray(5)
            input.readFully(properties)
            val decoder = Decoder()
            if (!decoder.SetDecoderProperties(properties) || !decoder.Code(input, unpacked, input.readLong())) {
                throw Res.getRuntimeException(Res.SeqLog7zEntryException_1, file)
            }
        }
        val content = DataInputStream(ByteArrayInputStream(unpacked.toByteArray()))
        val files = mutableListOf<Pair<String, ByteArray>>()
        while (content.available() > 0) {
            val name = content.readUTF()
            val bytes = ByteArray(content.readLong().toInt())
            content.readFully(bytes)
            files.add(name to bytes)
        }
        return files
    }

    override fun toString(): String = file.toString()
}
