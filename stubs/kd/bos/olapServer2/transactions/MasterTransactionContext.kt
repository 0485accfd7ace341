// A plain stand-in for the transaction engine's master-side context: transaction ids, and each transaction's
// redo records (INSERT, METADATA, then a TranStatus at its end) written through the master.
package kd.bos.olapServer2.transactions

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.replication.ControlConfig
import kd.bos.olapServer2.replication.ControlHead
import kd.bos.olapServer2.replication.IRedoRecord
import kd.bos.olapServer2.replication.InsertRecord
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.MetadataRecord
import kd.bos.olapServer2.replication.OlapControlFile
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.TranStatusRecord

class MasterTransactionContext(private val master: ReplicationMaster) {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    /** The records of each open transaction not yet merged (merged a page at a time and at the end). */
    private val open = HashMap<Long, ByteArrayOutputStream>()
    private var lastTid = 0L
    private var held = false

    fun begin(): Long = lock.withLock {
        while (held) changed.await()
        (++lastTid).also { open[it] = ByteArrayOutputStream() }
    }

    fun logInsert(tid: Long, cubeId: Int, row: InputRow) = log(tid, InsertRecord(cubeId, tid, row.keys, row.values))

    fun logMetadata(cubeId: Int, metadataJson: String) {
        val tid = begin()
        log(tid, MetadataRecord(cubeId, tid, metadataJson))
        commit(tid)
    }

    fun commit(tid: Long) = end(tid, TransactionStatus.Committed)

    /**
     * Logs the transaction's end and waits until it is synced; a tid from before a restart has no open entry.
     */
    internal fun end(tid: Long, status: TransactionStatus) {
        val records = lock.withLock { open[tid] } ?: ByteArrayOutputStream()
        TranStatusRecord(tid, status).writeTo(records)
        val lsn = master.forceMerge(ByteBuffer.wrap(records.toByteArray()))
        master.syncSlaves(lsn)
        lock.withLock {
            open.remove(tid)
            lastTid = maxOf(lastTid, tid)
            // nothing open: replay may start on the page after this one's last; the control file keeps the
            // next page as close() does, so a start after a kill continues there
            val lsnContext = master.currentLSNContext
            if (open.isEmpty()) {
                lsnContext.checkPoint = maxOf(lsnContext.checkPoint, LSNUtil.nextPageLSN(lsn))
                val next = lsnContext.currentPage
                OlapControlFile(ControlConfig(next, next, next), ControlHead()).save(master.rootPath)
            }
            changed.signalAll()
        }
    }

    /**
     * Runs action once no transaction is open, and lets none begin until it returns.
     */
    internal fun <T> holdWrites(action: () -> T): T {
        lock.withLock {
            while (held || open.isNotEmpty()) changed.await()
            held = true
        }
        try {
            return action()
        } finally {
            lock.withLock {
                held = false
                changed.signalAll()
            }
        }
    }

    private fun log(tid: Long, record: IRedoRecord) {
        val records = checkNotNull(lock.withLock { open[tid] }) { "transaction $tid is not open" }
        record.writeTo(records)
        if (records.size() >= LSNUtil.PAGE_SIZE) {
            master.forceMerge(ByteBuffer.wrap(records.toByteArray()))
            records.reset()
        }
    }
}
