/*
 * Tracks one InvalidDataBitmapWorkspace per partition, in the order they were added, each with the
 * row count given at registration and an optional temporary bitmap name. Callers refer to entries
 * by the index at which they were added, and isChange compares a new row count against the
 * recorded one. flush renames, and close cleans, the temporary file of every entry.
 */
package kd.bos.olapServer2.storages.invalidData

import java.io.Closeable
import java.io.Flushable

import kd.bos.olapServer2.storages.AbstractCubeWorkspace

/**
 * 监控各个分区的rowCount变化[Non-ThreadSafety]
 */
class InvalidDataRowCountMonitor : Flushable, Closeable {
    private val workspaces = ArrayList<InvalidDataBitmapWorkspace>()

    /**
     * The first registered entry; reading it throws if nothing has been added.
     */
    val basicWorkspace: InvalidDataBitmapWorkspace
        get() = workspaces[0]

    fun getWorkspace(index: Int): InvalidDataBitmapWorkspace {
        return workspaces[index]
    }

    val size: Int
        get() = workspaces.size

    fun addWorkspace(subWorkspace: AbstractCubeWorkspace, rowCount: Long): InvalidDataBitmapWorkspace {
        val workspace = InvalidDataBitmapWorkspace(subWorkspace, rowCount)
        workspaces.add(workspace)
        return workspace
    }

    /**
     * A null workspace is ignored.
     */
    fun updateTmpName(workspace: InvalidDataBitmapWorkspace?, tmpName: String) {
        workspace?.updateTmpName(tmpName)
    }

    fun isChange(index: Int, newRowCount: Long): Boolean {
        // Throws for an index that was never registered.
        return workspaces[index].rowCount != newRowCount
    }

    override fun flush() {
        for (workspace in workspaces) {
            workspace.renameTmpFile()
        }
    }

    override fun close() {
        for (workspace in workspaces) {
            workspace.cleanTmpFile()
        }
    }
}
