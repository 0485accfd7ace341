package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.TransactionStatus
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Replays the redo of [SlaveLSNContext.start, end) into a workspace. A reader coroutine holds each transaction's
 * records until its TranStatus; a committed one goes to one RedoReplayer per cube through that cube's channel,
 * an aborted or unfinished one is dropped. A failure ends in ReplayExceptionHandler and isError().
 */
class ReplayCoordinator(
    private val olapWorkspace: OlapWorkspace,
    private val slaveContext: SlaveLSNContext,
    private val redoPath: String,
    val logger: OlapLogger? = null,
    isIncrement: Boolean = false
) : Closeable {
    lateinit var scope: CoroutineScope
    lateinit var recordItr: RedoRecordReader
    val contextMap = ConcurrentHashMap<Int, Pair<Channel<IRedoRecord>, Job>>()

    @Volatile
    var _isError = false
    private var reader: Job? = null

    fun start() {
        recordItr = RedoRecordReader(redoPath, slaveContext.nextReadPage, slaveContext.end)
        scope = CoroutineScope(Dispatchers.Default + Job() + ReplayExceptionHandler(CoroutineExceptionHandler, this))
        reader = scope.launch { dispatchAll() }
    }

    fun isError(): Boolean = _isError

    private suspend fun dispatchAll() {
        val open = HashMap<Long, MutableList<IRedoRecord>>()
        for (record in recordItr) {
            if (record !is ITranStatusRecord) {
                open.getOrPut(record.tid) { ArrayList() }.add(record)
            } else {
                val records = open.remove(record.tid)
                if (record.tranStatus == TransactionStatus.Committed && records != null) {
                    val cubes = LinkedHashSet<Int>()
                    for (r in records) {
                        // RedoReplayer looks its cube up first, so a new cube's metadata is applied here
                        if (r is IDDLRecord && olapWorkspace.metadata.cubes.tryGetCubeNameById(r.cubeId) == null) {
                            r.replayDDL(olapWorkspace)
                        } else {
                            channel(r.cubeId).send(r)
                            cubes.add(r.cubeId)
                        }
                    }
                    for (cubeId in cubes) channel(cubeId).send(record)
                }
                // a transaction ends its merge, so the next one starts on the next page
                if (open.isEmpty()) slaveContext.checkPoint = ceilPage(recordItr.position)
            }
            slaveContext.nextReadPage = recordItr.position - recordItr.position % LSNUtil.PAGE_SIZE
        }
        slaveContext.nextReadPage = recordItr.position
    }

    private fun ceilPage(lsn: Long): Long = (lsn + LSNUtil.PAGE_SIZE - 1) / LSNUtil.PAGE_SIZE * LSNUtil.PAGE_SIZE

    private fun channel(cubeId: Int): Channel<IRedoRecord> = contextMap.getOrPut(cubeId) {
        val channel = Channel<IRedoRecord>(Channel.BUFFERED)
        channel to scope.launch { RedoReplayer(cubeId, olapWorkspace, channel).executeJob() }
    }.first

    /**
     * Waits until every record read is replayed; throws when replay failed.
     */
    override fun close() {
        runBlocking {
            reader?.join()
            contextMap.values.forEach { it.first.close() }
            contextMap.values.forEach { it.second.join() }
        }
        recordItr.close()
        scope.cancel()
        if (_isError) throw Res.getRuntimeException(Res.ReplicationManagerException_1)
    }
}
