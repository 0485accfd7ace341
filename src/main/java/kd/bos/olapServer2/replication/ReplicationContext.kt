/*
 * Wraps the owning ReplicationWorkspace so replication nodes can reach it.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.server.ReplicationWorkspace

class ReplicationContext(val workspace: ReplicationWorkspace)
