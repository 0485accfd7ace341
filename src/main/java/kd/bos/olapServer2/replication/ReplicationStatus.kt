/*
 * Replication role of a workspace, which starts as Unavailable.
 */
package kd.bos.olapServer2.replication

enum class ReplicationStatus {
    None,
    Master,
    Unavailable
}
