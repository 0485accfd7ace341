package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Writer
import java.time.LocalDateTime
import kd.bos.olapServer2.common.Paths

/**
 * The V2 file records are appended to. It opens (or creates, head first) file at once; splitFile finishes
 * it under its final name and goes on in a new file, so this one object stays the live entry.
 */
class SeqLogFileWriterEntry(private val rootPath: String,
                            start: Long,
                            end: Long,
                            file: File,
                            private val strategy: SeqLogNameStrategy) : SeqLogEntry() {
    @Volatile
    override var start: Long = start
        private set

    @Volatile
    override var end: Long = end
        private set

    @Volatile
    var file: File = file
        private set

    @Volatile
    override var startTime: LocalDateTime = SeqLogNameStrategy.now()
        private set

    @Volatile
    override var endTime: LocalDateTime = startTime
        private set

    private val _head = strategy.v2Head.split('\t')
    private var _stream: FileOutputStream? = null
    private var _out: Writer? = null

    init {
        open()
    }

    private fun open() {
        SeqLogNameStrategy.parse(file.name, strategy.prefix)?.let {
            startTime = it.startTime
            endTime = it.endTime
        }
        if (file.exists()) {
            SeqLogLines.lastRecord(file)?.time?.let { endTime = it }
        }
        val isNew = file.length() == 0L
        val stream = FileOutputStream(file, true)
        _stream = stream
        _out = stream.bufferedWriter().apply {
            if (isNew) write(strategy.v2Head + "\n")
        }
    }

    fun needSplit(fileMaxNumber: Long): Boolean = end - start + 1 >= fileMaxNumber

    @Synchronized
    fun write(id: Long, data: Any) {
        val out = checkNotNull(_out)
        val time = SeqLogNameStrategy.now()
        out.write(SeqLogLines.format(_head, id, time, data) + "\n")
        end = id
        endTime = time
    }

    /**
     * Closes the file under its final name and opens a new, empty one after it.
     */
    @Synchronized
    fun splitFile(): SeqLogFileEntry {
        val completed = finish()
        file = Paths.toFile(rootPath, strategy.getNewFileName(end + 1, end))
        start = end + 1
        open()
        return completed
    }

    @Synchronized
    fun flush() {
        _out?.flush()
    }

    @Synchronized
    fun close() {
        if (_out != null) {
            finish()
        }
    }

    /**
     * Drops the file without flushing, as a crash would.
     */
    @Synchronized
    @Throws(IOException::class)
    fun simulateCrash() {
        _stream?.close()
        _stream = null
        _out = null
    }

    private fun finish(): SeqLogV2FileEntry {
        _out?.close()
        _stream = null
        _out = null
        val target = Paths.toFile(rootPath, strategy.getFileName(start, end, startTime, endTime, strategy.v2Suffix))
        if (target != file && file.renameTo(target)) {
            file = target
        }
        return SeqLogV2FileEntry(file, start, end, startTime, endTime)
    }
}
