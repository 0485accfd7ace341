/*
 * Appends sequentially numbered records to rolling log files under a root directory, starts a
 * fresh file once the active one is full, and packs batches of finished files into 7z archives on
 * a background pool. Writes pass through a fault-tolerance buffer whose callback checks for a
 * split and then writes to the single active writer. The entry list held by the directory reader
 * is swapped under a write lock whenever files are split, archived or removed, and readers hold
 * the read lock while their flow is collected. Closing flushes, does a final split, cancels
 * pending archive jobs and waits up to 120 seconds for running ones.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.tools.Res
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal class SeqLogger(private val rootPath: String,
                         private val fileMaxNumber: Long,
                         private val zipFilesCount: Int,
                         faultToleranceSize: Int,
                         private val threadPool: ExecutorService = defaultZipThreadPool,
                         private val seqLogNameStrategy: SeqLogNameStrategy
) : Closeable {
    companion object {

        /**
         * Fixed-size pool with an unbounded queue; idle threads, core ones included, die after one
         * second. Size is max(4, processors / 8): 64 processors give 8 threads, 16 give 2, so 4 is
         * used.
         */
        private val defaultZipThreadPool: ThreadPoolExecutor = run {

            val workQueue = LinkedBlockingQueue<Runnable>()
            val threadFactory = DefaultThreadFactory("SeqLogZipThread-")

            val corePoolSize = kotlin.math.max(4, availableProcessors / 8)
            val pool = ThreadPoolExecutor(corePoolSize,
                    corePoolSize,
                    1000, TimeUnit.MILLISECONDS, workQueue, threadFactory)

            pool.allowCoreThreadTimeOut(true)
            pool
        }

        /**
         * An empty id array selects AlwaysFalseFilter instead of a MoreVersionFilter.
         */
        suspend fun <T : ISeqLogRecord> readDirectoryFlow(strategy: SeqLogNameStrategy,
                                                          rootPath: String,
                                                          ids: Array<Long>,
                                                          reader: ISeqLogRecordReader<T>)
                : Flow<T> {
            val directoryReader = SeqLogDirectoryEntry(strategy, fileSafeConstructor(rootPath))
            val filter: ISeqLogFilter = if (ids.isEmpty()) AlwaysFalseFilter else MoreVersionFilter(ids)
            return directoryReader.read(filter, reader)
        }

        /**
         * Each non-null bound is ANDed onto the filter built so far; with all four bounds null the
         * AlwaysTrueFilter is used.
         */
        suspend fun <T : ISeqLogRecord> readDirectoryFlow(strategy: SeqLogNameStrategy,
                                                          rootPath: String,
                                                          startTime: LocalDateTime?,
                                                          endTime: LocalDateTime?,
                                                          startVersion: Long?,
                                                          endVersion: Long?,
                                                          reader: ISeqLogRecordReader<T>)
                : Flow<T> {
            val directoryReader = SeqLogDirectoryEntry(strategy, fileSafeConstructor(rootPath))
            var filter: ISeqLogFilter? = null
            if (startTime != null) {
                filter = and(filter, StartTimeFilter(startTime))
            }
            if (endTime != null) {
                filter = and(filter, EndTimeFilter(endTime))
            }
            if (startVersion != null) {
                filter = and(filter, StartVersionFilter(startVersion))
            }
            if (endVersion != null) {
                filter = and(filter, EndVersionFilter(endVersion))
            }
            if (filter == null) {
                filter = AlwaysTrueFilter
            }
            return directoryReader.read(filter, reader)
        }

        /**
         * Maps a record class to its reader; any other class throws a not-supported exception.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : ISeqLogRecord> createReader(recordType: Class<T>): ISeqLogRecordReader<T> {
            return when (recordType) {
                ProfileCmdData::class.java -> CubeProfileReaders.createCmdReader()
                ProfileLogData::class.java -> CubeProfileReaders.createMpsReader()
                CommandLogRecord::class.java -> CubeCommandLogReader.createReader()
                else -> throw Res.getNotSupportedException(Res.SeqLogRecordReaderException_1, recordType)
            } as ISeqLogRecordReader<T>
        }

        /**
         * The two profile record types get time-based file naming and CommandLogRecord gets the
         * default naming, all with the same three extensions and a header built from the type's V2
         * fields.
         */
        fun <T : ISeqLogRecord> createStrategy(recordType: Class<T>, prefix: String): SeqLogNameStrategy {
            return when (recordType) {
                ProfileCmdData::class.java -> TimeSeqLogNameStrategy(prefix, ".log", ".logz", ".log2",
                        SeqLogField.toHead(ProfileLogCmdV2Fields.all))
                ProfileLogData::class.java -> TimeSeqLogNameStrategy(prefix, ".log", ".logz", ".log2",
                        SeqLogField.toHead(CubeProfileReaders.profileLogMpsV2Fields))
                CommandLogRecord::class.java -> DefaultSeqLogNameStrategy(prefix, ".log", ".logz", ".log2",
                        SeqLogField.toHead(CubeCommandLogReader.commandLogV2Fields))
                else -> throw Res.getNotSupportedException(Res.SeqLogStrategyException_1, recordType)
            }
        }
    }

    /**
     * Finished plain files waiting to be archived; once the list reaches zipFilesCount it is
     * handed to zipFile and cleared.
     */
    private val _candidateFileList = mutableListOf<SeqLogFileEntry>()
    /**
     * Shared with every archive task; cancelled by close and simulateCrash so queued or running
     * archives stop early.
     */
    private val _cancelToken: ICancellable = CancellableToken.createCancellable()
    /**
     * Archive tasks hold the read lock, so several can run at once; close takes the write lock
     * only to wait for them to finish.
     */
    private val _zipLock = ReentrantReadWriteLock()
    /**
     * Guards every swap of the reader's entry list against readers collecting a flow.
     */
    private val _lock = ReentrantReadWriteLock()

    internal val reader: SeqLogDirectoryEntry = SeqLogDirectoryEntry(seqLogNameStrategy, fileSafeConstructor(rootPath))

    /**
     * The id of the last record written to the active file.
     */
    val lastCommandId: Long
        get() = _logWriter.end

    private val _logWriter: SeqLogFileWriterEntry
    private val _cacheWriter: FaultToleranceCustomer<Any>

    /**
     * The writer must be created first because getOrCreateWriter replaces the reader's entries;
     * the candidate scan then rereads that updated list.
     */
    init {

        val entries = reader.entries
        _logWriter = getOrCreateWriter(entries)

        // 预处理下，构造候选文件
        for (entry in reader.entries) {
            when (entry) {
                is SeqLogFileEntry -> {
                    _candidateFileList.add(entry)
                    // Plain files are archived in batches of zipFilesCount; with 3 and seven
                    // files, two archives are queued and one file stays as a candidate for
                    // splitAndZip.
                    if (_candidateFileList.size >= zipFilesCount) {
                        val file = seqLogNameStrategy.getZipFileName(_candidateFileList.first().start,
                                _candidateFileList.last().end,
                                _candidateFileList.first().startTime,
                                _candidateFileList.last().endTime)
                        zipFile(rootPath,
                                file,
                                _candidateFileList.toTypedArray(),
                                seqLogNameStrategy)
                        _candidateFileList.clear()
                    }
                }
                else -> {
                    // pass
                }
            }
        }

        // The buffer starts by expecting the id after the last one on disk; the split check runs
        // before each write so a full file is closed off before the record is added.
        _cacheWriter = FaultToleranceCustomer(faultToleranceSize, _logWriter.end + 1) { id, cmdData ->
            if (_logWriter.needSplit(fileMaxNumber)) {
                splitAndZip()
            }

            _logWriter.write(id, cmdData)
        }
    }

    /**
     * Reuses the last entry only if it is a V2 file that still has room; otherwise starts an empty
     * writer after the last known id.
     */
    private fun getOrCreateWriter(entries: Array<SeqLogEntry>): SeqLogFileWriterEntry {
        var curWriter: SeqLogFileWriterEntry? = null
        var lastEntry: SeqLogEntry? = null
        if (entries.isNotEmpty()) {
            lastEntry = entries.last()
            if (lastEntry is SeqLogV2FileEntry) {
                // With fileMaxNumber 1000, start 1 and end 500 give 499 < 999, so writing resumes
                // in that file; end 1000 gives 999 and a new file is made.
                if ((lastEntry.end - lastEntry.start) % fileMaxNumber < fileMaxNumber - 1) {
                    curWriter = SeqLogFileWriterEntry(rootPath,
                            lastEntry.start,
                            lastEntry.end,
                            lastEntry.file,
                            seqLogNameStrategy)
                    // Overwrites the last slot of the caller's array in place, so the reader sees
                    // the writer where the file entry was.
                    entries[entries.size - 1] = curWriter
                    reader.resetEntries(entries)
                }
            }
        }

        if (curWriter == null) {
            // With no entries, end is 0, so the first file starts at id 1 with the empty range
            // 1..0.
            val end = lastEntry?.end ?: 0L
            curWriter = SeqLogFileWriterEntry(
                    rootPath,
                    end + 1,
                    end,
                    fileSafeConstructor(Paths.get(rootPath, seqLogNameStrategy.getNewFileName(end + 1, end)).toString()),
                    seqLogNameStrategy)
            val tempEntries = entries.plus(curWriter)
            reader.resetEntries(tempEntries)
        }
        return curWriter
    }

    /**
     * Records from the given version onward.
     */
    suspend fun <T : ISeqLogRecord> read(version: Long, reader: ISeqLogRecordReader<T>): Flow<T> {
        return read(StartVersionFilter(version), reader)
    }

    suspend fun <T : ISeqLogRecord> read(ids: Array<Long>, reader: ISeqLogRecordReader<T>): Flow<T> {
        val filter: ISeqLogFilter = if (ids.isEmpty()) AlwaysFalseFilter else MoreVersionFilter(ids)
        return read(filter, reader)
    }

    suspend
    fun <T : ISeqLogRecord> read(startTime: LocalDateTime, endTime: LocalDateTime, reader: ISeqLogRecordReader<T>)
            : Flow<T> {

        return read(and(StartTimeFilter(startTime), EndTimeFilter(endTime)), reader)
    }

    /**
     * Building the flow takes no lock; splits, archive swaps and clearOldLog block only while a
     * collection is in progress.
     */
    private suspend fun <T : ISeqLogRecord> read(filter: ISeqLogFilter, reader: ISeqLogRecordReader<T>)
            : Flow<T> {
        val lock = _lock.readLock()
        // 读锁在收集时获取, 在流结束时释放; the entries are read under it
        return flow {
            lock.lock()
            try {
                emitAll(this@SeqLogger.reader.read(filter, reader))
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * Records go through the fault-tolerance buffer rather than directly to the file writer.
     */
    fun write(id: Long, commandData: Any) {
        _cacheWriter.deal(id, commandData)
    }

    /**
     * Archives and plain files whose names the strategy flags against the date are dropped;
     * entries of other kinds stay. Memory is updated before disk, and removed plain files also
     * leave the candidate list so they are not archived later.
     */
    fun clearOldLog(endTimeBefore: LocalDate) {

        _lock.write {

            // 找出老log
            val oldEntries = reader.entries
            val newEntries = mutableListOf<SeqLogEntry>()
            newEntries.addAll(oldEntries)
            val removedEntries = oldEntries.filter {
                when (it) {
                    is SeqLog7zEntry -> SeqLogNameStrategy.getRemoveFileFlag(it.file.name,
                            seqLogNameStrategy.prefix, endTimeBefore)
                    is SeqLogFileEntry -> SeqLogNameStrategy.getRemoveFileFlag(it.file.name,
                            seqLogNameStrategy.prefix, endTimeBefore)
                    else -> false
                }
            }
            newEntries.removeAll(removedEntries)
            // Keeps the list ordered by start id after removal.
            if (newEntries.size > 1) {
                newEntries.sortBy { x -> x.start }
            }

            // 先修改内存中的开启
            reader.resetEntries(newEntries.toTypedArray())

            // 删除磁盘上的文件，删除失败则不重试。
            removedEntries.forEach {
                when (it) {
                    is SeqLog7zEntry -> it.file.delete()
                    is SeqLogFileEntry -> {
                        _candidateFileList.remove(it)
                        it.file.delete()
                    }
                }
            }
        }
    }

    /**
     * Runs only when the writer holds at least one record; a new writer has end = start - 1.
     */
    private fun splitAndZip() {
        if (_logWriter.end >= _logWriter.start) {
            // The file is split before _lock is taken.
            val completedFile = _logWriter.splitFile()
            // 避免文件锁和同步锁发生死锁，主动去释放锁
            _lock.write {
                _candidateFileList.add(completedFile)
                val newEntries = reader.entries.plus(_logWriter)
                // The writer is assumed to be the last entry: [a, w] becomes [a, w, w] after the
                // append, then [a, c, w] once slot size-2 gets the completed file.
                newEntries[newEntries.size - 2] = completedFile
                reader.resetEntries(newEntries)

                if (_candidateFileList.size >= zipFilesCount) {
                    zipFile(rootPath, seqLogNameStrategy.getZipFileName(_candidateFileList.first().start,
                            _candidateFileList.last().end,
                            _candidateFileList.first().startTime,
                            _candidateFileList.last().endTime)
                            , _candidateFileList.toTypedArray(), seqLogNameStrategy)
                    _candidateFileList.clear()
                }
            }
        }
    }

    /**
     * Cancellation is checked before submitting, at task start and after taking the archive lock,
     * and the archive builder gets a lazy token so it can stop partway.
     */
    private fun zipFile(rootPath: String,
                        target: String,
                        source: Array<SeqLogFileEntry>,
                        strategy: SeqLogNameStrategy) {
        if (_cancelToken.isCancel()) {
            return
        }
        threadPool.submit {

            if (_cancelToken.isCancel()) {
                return@submit
            }

            // 取消后尽快返回
            val zipLock = _zipLock.readLock()
            try {
                zipLock.lock()
                if (_cancelToken.isCancel()) {
                    return@submit
                }
                val entry7z = SeqLog7zEntry.create7zFile(rootPath,
                        target,
                        source,
                        strategy,
                        with(CancellableToken) { _cancelToken.toLazyToken() })

                // Sources are swapped for the archive in memory first; a failed delete then throws
                // into the generic handler below, leaving the new list in place.
                _lock.write {
                    // 先修改内存中的开启
                    val oldEntries = reader.entries
                    val newEntries = mutableListOf<SeqLogEntry>()
                    newEntries.addAll(oldEntries)
                    newEntries.removeAll(source)
                    newEntries.add(entry7z)
                    if (newEntries.size > 1) {
                        newEntries.sortBy { x -> x.start }
                    }
                    reader.resetEntries(newEntries.toTypedArray())

                    // 删除磁盘上的文件，则是异步操作了，换言之，删除失败则不重试。
                    source.forEach {
                        val isSucceed = it.file.delete()
                        if (!isSucceed) {
                            throw IllegalArgumentException("delete ${it.file} failed")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // ignore
            } catch (e: Throwable) {
                UnhandledExceptionEventArgs.onError(this,
                        OlapRuntimeException(
                                "do ${source.contentToString()} zip to $target failed. ${e.message}", null, e),
                        "SeqLogZip")
            } finally {
                // Always releases the archive read lock, so close's wait on the write lock can
                // proceed.
                zipLock.unlock()
            }
        }
    }

    fun flush() {
        // The buffer is flushed first so its records reach the writer before the writer flushes to
        // disk.
        _cacheWriter.flush()
        _logWriter.flush()
    }

    /**
     * SeqLogger close, storage flush
     */
    override fun close() {
        _cacheWriter.flush()
        _logWriter.flush()
        // A full file is split and queued for archiving before the writer closes, so nothing
        // remains to be split on the next start.
        if (_logWriter.needSplit(fileMaxNumber)) {
            splitAndZip()
        }

        _logWriter.close()

        // Cancelling first makes queued archive tasks return early; if the 120-second wait times
        // out, close returns anyway.
        _cancelToken.cancel()
        if (_zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)) {
            _zipLock.writeLock().unlock()
        }
    }

    /**
     * Skips flushing and splitting, stopping only the writer and the archive tasks, so unflushed
     * state is left as after a crash.
     */
    @Throws(IOException::class, InterruptedException::class)
    internal fun simulateCrash() {
        _logWriter.simulateCrash()

        _cancelToken.cancel()
        if (_zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)) {
            _zipLock.writeLock().unlock()
        }
    }

}
