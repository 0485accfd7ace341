// A plain stand-in for the transaction engine's master-side context (skeleton; the replication work fills it).
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.replication.ReplicationMaster

class MasterTransactionContext(private val master: ReplicationMaster) {
    fun begin(): Long = TODO()

    fun logInsert(tid: Long, cubeId: Int, row: InputRow): Unit = TODO()

    fun logMetadata(cubeId: Int, metadataJson: String): Unit = TODO()

    fun commit(tid: Long): Unit = TODO()
}
