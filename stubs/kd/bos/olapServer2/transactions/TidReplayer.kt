// A plain stand-in for the transaction engine's tid replay: finds the transactions in a redo range that never
// ended, for the OlapRollbackExecutor the master creates next.
package kd.bos.olapServer2.transactions

import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.replication.ITranStatusRecord
import kd.bos.olapServer2.replication.RedoRecordReader
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.storages.OlapWorkspace

class TidReplayer(private val olap: OlapWorkspace, private val lsn: SlaveLSNContext, private val redoPath: String) {
    fun replay() {
        val open = LinkedHashSet<Long>()
        RedoRecordReader(redoPath, lsn.start, lsn.end).use { reader ->
            for (record in reader) {
                if (record is ITranStatusRecord && record.tranStatus != TransactionStatus.Active) open.remove(record.tid) else open.add(record.tid)
            }
        }
        lsn.nextReadPage = lsn.end
        unfinished[olap] = open.toList()
    }

    companion object {
        private val unfinished = ConcurrentHashMap<OlapWorkspace, List<Long>>()

        internal fun take(olap: OlapWorkspace): List<Long> = unfinished.remove(olap) ?: emptyList()
    }
}
