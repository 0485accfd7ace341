// A plain stand-in for the transaction engine's rollback: ends the transactions TidReplayer found unfinished as
// Aborted through the master (their rows were never replayed: replay applies committed transactions only).
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.storages.OlapWorkspace

class OlapRollbackExecutor(private val olap: OlapWorkspace, private val master: ReplicationMaster) {
    fun execute() {
        for (tid in TidReplayer.take(olap)) master.transactionContext.end(tid, TransactionStatus.Aborted)
    }
}
