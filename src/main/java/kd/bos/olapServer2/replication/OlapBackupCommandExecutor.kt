package kd.bos.olapServer2.replication

import kd.bos.olapServer2.server.ReplicationWorkspace

object OlapBackupCommandExecutor {
    /**
     * A total backup of the workspace of a node in [status], at the master's current page, with writes held
     * still while it runs; [flag]: the initial total backup.
     */
    fun lockTotalBackup(workspace: ReplicationWorkspace, status: ReplicationStatus, flag: Boolean) {
        val master = workspace.node as? ReplicationMaster
        require(master != null && workspace.status == status) { "lockTotalBackup needs a $status master, the node is ${workspace.status}" }
        master.transactionContext.holdWrites {
            if (flag) master.initTotalBackup() else master.totalBackup()
        }
    }
}
