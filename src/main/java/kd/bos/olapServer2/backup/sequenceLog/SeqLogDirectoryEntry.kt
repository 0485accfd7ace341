package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * The entries of one prefix in dir, listed once (sorted by start) and afterwards only replaced through
 * resetEntries.
 */
class SeqLogDirectoryEntry(private val strategy: SeqLogNameStrategy, private val dir: File) {
    @Volatile
    private var _entries: Array<SeqLogEntry>? = null

    val entries: Array<SeqLogEntry>
        get() = _entries ?: synchronized(this) { _entries ?: list().also { _entries = it } }

    fun resetEntries(entries: Array<SeqLogEntry>) {
        _entries = entries
    }

    private fun list(): Array<SeqLogEntry> {
        dir.mkdirs()
        val found = mutableListOf<SeqLogEntry>()
        for (file in dir.listFiles() ?: emptyArray()) {
            val name = SeqLogNameStrategy.parse(file.name, strategy.prefix) ?: continue
            found.add(when (name.suffix) {
                strategy.zipSuffix -> SeqLog7zEntry(file, name.start, name.end, name.startTime, name.endTime)
                strategy.v2Suffix -> SeqLogV2FileEntry(file, name.start, name.end, name.startTime, name.endTime)
                strategy.logSuffix -> SeqLogFileEntry(file, name.start, name.end, name.startTime, name.endTime)
                else -> continue
            })
        }
        found.sortBy { it.start }
        // The last V2 file may be the writer's, whose name is not updated until split or close.
        val last = found.lastOrNull()
        if (last is SeqLogV2FileEntry) {
            SeqLogLines.lastRecord(last.file)?.let {
                found[found.size - 1] = SeqLogV2FileEntry(last.file, last.start, it.id, last.startTime,
                        it.time ?: last.endTime)
            }
        }
        return found.toTypedArray()
    }

    /**
     * The records of the entries at the time of the call that pass filter, in entry order.
     */
    fun <T : ISeqLogRecord> read(filter: ISeqLogFilter, reader: ISeqLogRecordReader<T>): Flow<T> {
        val snapshot = entries
        return flow {
            for (entry in snapshot) {
                if (!filter.acceptEntry(entry.start, entry.end, entry.startTime, entry.endTime)) {
                    continue
                }
                when (entry) {
                    is SeqLog7zEntry -> entry.unpack().forEach { (name, bytes) ->
                        emitLines(bytes.inputStream(), name.endsWith(strategy.v2Suffix), filter, reader)
                    }
                    is SeqLogFileEntry -> emitLines(entry.file.inputStream(), entry is SeqLogV2FileEntry, filter, reader)
                    is SeqLogFileWriterEntry -> {
                        entry.flush()
                        emitLines(entry.file.inputStream(), true, filter, reader)
                    }
                }
            }
        }
    }

    private suspend fun <T : ISeqLogRecord> FlowCollector<T>.emitLines(input: InputStream,
                                                                       v2: Boolean,
                                                                       filter: ISeqLogFilter,
                                                                       reader: ISeqLogRecordReader<T>) {
        var head: List<String>? = null
        var needHead = v2
        input.bufferedReader().use {
            SeqLogLines.forEachCompleteLine(it) { line ->
                if (needHead) {
                    head = line.split('\t')
                    needHead = false
                } else {
                    val record = reader.read(line, head)
                    if (record != null && filter.accept(record)) {
                        emit(record)
                    }
                }
            }
        }
    }
}
