/*
 * Serializes, decodes and replays redo records, and reads them back from segment files. writeTo
 * emits a 17-byte head (type byte, cube int, tid long, payload length int) and then the payload.
 * RedoRecordReader parses that head across page and segment boundaries, skips zero-padded page
 * tails, and hands the code, ids and payload to IRedoRecord.read, which dispatches on the type.
 * Replay splits by interface: DDL records change the workspace, DML records fill a shared row for
 * a cube writer, and status records end a transaction.
 */
package kd.bos.olapServer2.replication

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.RandomAccessFile
import java.math.BigDecimal
import java.nio.ByteBuffer

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.TransactionStatus

/**
 * One redo record; its bytes are the RedoType code, cube id, transaction id, payload length and payload.
 * The records of one forceMerge lie end to end across its pages; a 0 code pads the rest of a page.
 */
interface IRedoRecord {
    val type: RedoType
    val cubeId: Int
    val tid: Long

    fun writePayload(out: DataOutputStream)

    /**
     * The payload is buffered first because its length goes into the head before it; a
     * MetadataRecord with 10 bytes of JSON writes 17 + 10 = 27 bytes.
     */
    fun writeTo(out: ByteArrayOutputStream) {
        val payload = ByteArrayOutputStream()
        writePayload(DataOutputStream(payload))
        DataOutputStream(out).run {
            writeByte(type.code.toInt())
            writeInt(cubeId)
            writeLong(tid)
            writeInt(payload.size())
        }
        // DataOutputStream passes each byte straight to out, so the head is already in out before
        // the payload is appended.
        payload.writeTo(out)
    }

    companion object {
        /**
         * The caller has already parsed the head, so payload holds exactly the length the head
         * gave.
         */
        fun read(code: Int, cubeId: Int, tid: Long, payload: ByteArray): IRedoRecord {
            val input = DataInputStream(payload.inputStream())
            return when (val type = RedoType.byteToRedoType(code)) {
                RedoType.INSERT -> InsertRecord.read(cubeId, tid, input)
                RedoType.METADATA -> MetadataRecord(cubeId, tid, String(payload, Charsets.UTF_8))
                // The byte is the ordinal TranStatusRecord wrote, so reordering TransactionStatus
                // entries changes how stored redo decodes.
                RedoType.TranStatus -> TranStatusRecord(tid, TransactionStatus.entries[input.readByte().toInt()])
                else -> throw Res.getNotSupportedException(Res.redoTypeException_1, type)
            }
        }
    }
}

/**
 * ReplayCoordinator applies these itself when their cube id is not yet known, before any replayer
 * exists for it.
 */
interface IDDLRecord : IRedoRecord {
    fun replayDDL(olap: OlapWorkspace)
}

interface IDMLRecord : IRedoRecord {
    fun replayDML(cubeWorkspace: CubeWorkspace, writer: IInputRowWriter, row: InputRow, force: Boolean)
}

interface ITranStatusRecord : IRedoRecord {
    val tranStatus: TransactionStatus
}

/**
 * One row: member keys by dimension position, measure values in measure order.
 */
class InsertRecord(override val cubeId: Int, override val tid: Long, val keys: IntArray, val values: Array<Any?>) : IDMLRecord {
    override val type get() = RedoType.INSERT

    /**
     * Each value gets a tag byte: 0 for null, 1 for a number as decimal text, 2 for anything else
     * as text; tags 1 and 2 are followed by a length-prefixed UTF-8 string.
     */
    override fun writePayload(out: DataOutputStream) {
        out.writeInt(keys.size)
        keys.forEach { out.writeInt(it) }
        out.writeInt(values.size)
        for (value in values) {
            when (value) {
                null -> out.writeByte(0)
                is Number -> writeString(out, 1, value.toString())
                else -> writeString(out, 2, value.toString())
            }
        }
    }

    override fun replayDML(cubeWorkspace: CubeWorkspace, writer: IInputRowWriter, row: InputRow, force: Boolean) {
        // The row is reused across records; its arrays must be at least as long as these, or
        // copyInto throws.
        keys.copyInto(row.keys)
        values.copyInto(row.values)
        writer.write(row)
        if (force) writer.force()
    }

    companion object {
        fun read(cubeId: Int, tid: Long, input: DataInputStream): InsertRecord {
            val keys = IntArray(input.readInt()) { input.readInt() }
            val values = Array<Any?>(input.readInt()) {
                when (input.readByte().toInt()) {
                    0 -> null
                    // Every number comes back as BigDecimal: an Int 3 written as "3" reads as
                    // BigDecimal("3"), and a Double 1.5 reads as BigDecimal("1.5"); any tag other
                    // than 0 or 1 reads as a string.
                    1 -> BigDecimal(readString(input))
                    else -> readString(input)
                }
            }
            return InsertRecord(cubeId, tid, keys, values)
        }

        private fun writeString(out: DataOutputStream, tag: Int, value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            out.writeByte(tag)
            out.writeInt(bytes.size)
            out.write(bytes)
        }

        private fun readString(input: DataInputStream): String = String(input.readNBytes(input.readInt()), Charsets.UTF_8)
    }
}

/**
 * One cube's metadata JSON; replay saves it, creating the cube under its id when absent.
 */
class MetadataRecord(override val cubeId: Int, override val tid: Long, val metadataJson: String) : IDDLRecord {
    override val type get() = RedoType.METADATA

    /**
     * There is no inner length prefix, because the head's payload length bounds the JSON.
     */
    override fun writePayload(out: DataOutputStream) = out.write(metadataJson.toByteArray(Charsets.UTF_8))

    override fun replayDDL(olap: OlapWorkspace) {
        olap.saveCube(CubeBuilder.fromJson(metadataJson).build(), cubeId)
    }
}

/**
 * The end (or state) of a transaction; it belongs to no cube.
 */
class TranStatusRecord(override val tid: Long, override val tranStatus: TransactionStatus) : ITranStatusRecord {
    override val type get() = RedoType.TranStatus
    /**
     * This -1 goes into the head only; ReplayCoordinator routes status records by the cubes of the
     * transaction's other records.
     */
    override val cubeId get() = -1

    override fun writePayload(out: DataOutputStream) = out.writeByte(tranStatus.ordinal)
}

/**
 * Reads the records of the redo segments in redoPath over [start, end); a record cut off by end is left out.
 * A missing segment or page throws.
 */
class RedoRecordReader(private val redoPath: String, start: Long, private val end: Long) : Iterator<IRedoRecord>, Closeable {
    /** The LSN of the next byte to read. */
    @Volatile
    var position: Long = start
        /**
         * Only bytes and the padding skip move it; ReplayCoordinator reads it to set nextReadPage
         * and the checkpoint.
         */
        private set
    private val page = ByteArray(LSNUtil.PAGE_SIZE.toInt())
    /**
     * -1 means no page is cached, since real page LSNs are non-negative multiples of PAGE_SIZE.
     */
    private var pageLsn = -1L
    private var file: RandomAccessFile? = null
    private var fileLsn = -1L
    private var closed = false
    private var next: IRedoRecord? = null

    /**
     * Parses at most one record ahead into next, so repeated calls consume nothing; a null from
     * bytes means position is already at end, which stops the loop.
     */
    override fun hasNext(): Boolean {
        while (next == null && position < end) {
            val at = position
            val code = bytes(1)?.get(0)?.toInt() ?: break
            if (code == 0) {
                // A zero code means the rest of the page is padding; with PAGE_SIZE 8192, a zero
                // at 8200 gives 8200 - 8 + 8192 = 16384, the next page.
                position = at - at % LSNUtil.PAGE_SIZE + LSNUtil.PAGE_SIZE
                continue
            }
            val head = bytes(16)?.let { ByteBuffer.wrap(it) } ?: break
            val cubeId = head.int
            val tid = head.long
            // A payload that runs past end drops the whole record, because bytes moves position to
            // end.
            val payload = bytes(head.int) ?: break
            next = IRedoRecord.read(code, cubeId, tid, payload)
        }
        return next != null
    }

    override fun next(): IRedoRecord {
        if (!hasNext()) throw NoSuchElementException()
        return next!!.also { next = null }
    }

    /**
     * Copies n bytes from position, loading pages as it crosses them: n=16 at 8190 takes 2 bytes
     * from page 0 and 14 from page 8192. Returns null, with position at end, when fewer than n
     * bytes remain.
     */
    private fun bytes(n: Int): ByteArray? {
        if (position + n > end) {
            position = end
            return null
        }
        val out = ByteArray(n)
        var off = 0
        while (off < n) {
            val inPage = (position % LSNUtil.PAGE_SIZE).toInt()
            load(position - inPage)
            val k = minOf(n - off, page.size - inPage)
            System.arraycopy(page, inPage, out, off, k)
            off += k
            position += k
        }
        return out
    }

    /**
     * Synchronized with close; it reopens the segment only when the page lies in another one, so
     * with FILE_SIZE 65536, page 73728 reads offset 8192 of segment 65536.
     */
    @Synchronized
    private fun load(lsn: Long) {
        if (lsn == pageLsn) return
        // This check follows the cache test, so the already cached page still serves reads after
        // close.
        check(!closed) { "redo reader is closed" }
        val segment = LSNUtil.fileLSN(lsn)
        if (segment != fileLsn || file == null) {
            file?.close()
            file = null
            val segmentFile = Paths.toFile(redoPath, LSNUtil.getFileName(segment))
            if (!segmentFile.exists()) throw Res.getRuntimeException(Res.BackupUtilExcetion_4, segmentFile.name)
            file = RandomAccessFile(segmentFile, "r")
            fileLsn = segment
        }
        // readFully throws if the segment is shorter than the page, such as a newly created empty
        // successor.
        file!!.seek(lsn - segment)
        file!!.readFully(page)
        pageLsn = lsn
    }

    @Synchronized
    override fun close() {
        closed = true
        file?.close()
        file = null
    }
}
