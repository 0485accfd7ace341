package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

interface IReplicationMaster : IReplicationNode {
    /**
     * Copies redo records into pages; returns the LSN of the last page, the sync point of [syncSlaves].
     */
    fun forceMerge(buffer: ByteBuffer): Long

    fun syncSlaves(syncPoint: Long)

    fun totalBackup()

    fun incrementBackup()
}
