// A plain stand-in for the storage engine's row writer.
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.transactions.MasterTransactionContext

/** write buffers a copy of the row; force stores the buffered rows; close forces and ends the writer. */
interface IInputRowWriter : Closeable {
    fun write(row: InputRow)
    fun force()
}

/**
 * With [redo] set, rows are logged as INSERT records in a transaction the writer begins at its first
 * row and commits on close.
 */
internal class InputRowWriter(
    private val cubeWorkspace: CubeWorkspace,
    private val redo: MasterTransactionContext?
) : IInputRowWriter {
    private var tid: Long? = null
    private val rows = ArrayList<StoredRow>()
    private var closed = false

    override fun write(row: InputRow) {
        check(!closed)
        if (redo != null) redo.logInsert(tid ?: redo.begin().also { tid = it }, cubeWorkspace.cubeId, row)
        rows.add(StoredRow(row.keys.copyOf(), row.values.copyOf()))
    }

    override fun force() {
        if (rows.isEmpty()) return
        cubeWorkspace.append(rows)
        rows.clear()
    }

    override fun close() {
        if (closed) return
        closed = true
        force()
        val t = tid
        if (redo != null && t != null) redo.commit(t)
    }
}
