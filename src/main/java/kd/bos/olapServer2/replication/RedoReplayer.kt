/*
 * Replays redo records from a channel against one cube, keeping a single input row and writer open
 * across the DML records of a transaction. DDL records act on the whole OLAP workspace. The first
 * DML record after a start or a transaction end opens a new row and writer, and later DML records
 * reuse them. A committed or aborted status forces any pending writes and closes the writer, so
 * the next DML record opens a fresh one. When the channel ends or an exception escapes, the
 * finally block forces and closes whatever is still open.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.TransactionStatus
import kotlinx.coroutines.channels.Channel

class RedoReplayer(private val cubeId: Int, private val olap: OlapWorkspace, private val recordChannel: Channel<IRedoRecord>) {
    suspend fun executeJob() {
        var row: InputRow? = null
        var writer: IInputRowWriter? = null
        var dirty = false
        var closed = false
        try {
            for (record in recordChannel) {
                // The workspace is looked up again for every record rather than once, so each
                // record uses whatever workspace the OLAP workspace holds after earlier DDL
                // records ran.
                val cubeWorkspace: CubeWorkspace = olap.getCubeWorkspaceByCubeId(cubeId)
                when (record) {
                    is IDDLRecord -> {
                        record.replayDDL(olap)
                    }

                    is IDMLRecord -> {
                        if (row == null || writer == null) {
                            row = if (cubeWorkspace.metadata.enabledPartition) {
                                // With partitioning enabled, the row is shaped by the metadata of
                                // the first partition item, and every DML record up to the next
                                // commit or abort reuses that row.
                                InputRow(cubeWorkspace.metadata.getPartitionCubeMetadata(cubeWorkspace.metadata.partition.allPartitionItems[0]))
                            } else {
                                InputRow(cubeWorkspace.metadata)
                            }

                            writer = cubeWorkspace.createWriter(null, null, false)
                            // This runs once per opened writer; the matching active() call happens
                            // only when a commit or abort closes that writer.
                            cubeWorkspace.metadataLock.beings.alwaysActive()
                            closed = false
                        }

                        record.replayDML(cubeWorkspace, writer, row, false)

                        // Stays true until a commit, an abort or the finally block forces the
                        // writer, so writes made since the last transaction end are never closed
                        // without a force.
                        dirty = true
                    }

                    is ITranStatusRecord -> {
                        when (record.tranStatus) {
                            TransactionStatus.Committed,
                            TransactionStatus.Aborted -> {
                                if (dirty) {
                                    writer?.force()
                                    dirty = false
                                }

                                // A transaction end with no open writer, such as two ends in a
                                // row, leaves the flags unchanged.
                                if (!closed) {
                                    if (writer != null) {
                                        writer.close()
                                        writer = null
                                        closed = true
                                        cubeWorkspace.metadataLock.beings.active()
                                    }
                                }
                            }

                            else -> {
                            }
                        }
                    }
                }
            }
        } finally {
            // If the last record was a commit or abort, the writer is already null, so nothing
            // more happens here; a stream cut mid-transaction still has its pending writes forced
            // and closed.
            if (dirty) {
                writer?.force()
            }
            if (!closed) {
                writer?.close()
            }
        }
    }
}
