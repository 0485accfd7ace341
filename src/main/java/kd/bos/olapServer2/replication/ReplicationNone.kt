/*
 * Implements a node with replication disabled: start sets status None, display info is empty, redo
 * cleaning throws NotSupportedException and close does nothing.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.common.NotSupportedException

class ReplicationNone(val context: ReplicationContext) : IReplicationNode {

    override fun start() {
        context.workspace.switchStatus(ReplicationStatus.None)
    }

    override fun getDisplayInfo(): HashMap<String, Any> {
        return hashMapOf<String,Any>();
    }

    override fun cleanRedoFiles(): ArrayList<String> {
        throw NotSupportedException("ReplicationNone not supported cleanRedoFiles")
    }



    override fun close() {
    }

}
