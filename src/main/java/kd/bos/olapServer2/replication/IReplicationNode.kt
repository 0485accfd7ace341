/*
 * Common calls of a replication node: start, display info, redo cleanup, close.
 */
package kd.bos.olapServer2.replication

interface IReplicationNode {
    fun start()

    fun getDisplayInfo(): HashMap<String, Any>

    fun cleanRedoFiles(): ArrayList<String>

    fun close()
}
