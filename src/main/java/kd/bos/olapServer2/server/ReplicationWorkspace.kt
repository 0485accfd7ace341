/*
 * Builds and owns the replication node of an OLAP root. init picks a master or a none node and
 * starts it. A master then takes its initial total backup under held writes, and only after that
 * does the workspace get the master's transaction context. The status sits in an AtomicReference
 * that is shared with OlapLogger and set through switchStatus.
 */
package kd.bos.olapServer2.server

import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.replication.BackupRecordWorkspace
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * An OLAP workspace with its started replication node: a master when the config says so, else none. A master
 * gets its initial total backup, and then logs the workspace's writes as redo.
 */
class ReplicationWorkspace private constructor(private val conf: ReplicationConf?, val olapWorkspace: OlapWorkspace) : Closeable {
    /**
     * checkValid runs before OlapWorkspace is opened, so an invalid config fails with nothing left
     * open.
     */
    constructor(rootPath: String, confFile: File, isAutoMaster: Boolean = true) :
            this(ReplicationConf.read(confFile, isAutoMaster, rootPath).apply { checkValid() }, OlapWorkspace(rootPath))

    private val statusRef = AtomicReference(ReplicationStatus.Unavailable)
    val logger = OlapLogger(olapWorkspace, statusRef)
    val status: ReplicationStatus get() = statusRef.get()
    /**
     * Lazy; when conf is null, as from createNoneWorkspace, checkNotNull fails on first use.
     */
    val backupRecordWorkspace: BackupRecordWorkspace by lazy { BackupRecordWorkspace.create(checkNotNull(conf)._node.backupPath) }
    val node: IReplicationNode

    init {
        try {
            // A null conf or a non-master config yields a ReplicationNone.
            node = if (conf != null && conf._master.masterReplication) {
                ReplicationMaster(olapWorkspace.rootPath, conf, ReplicationContext(this))
            } else {
                ReplicationNone(ReplicationContext(this))
            }
            node.start()
            if (node is ReplicationMaster) {
                node.initLockTotalBackup()
                olapWorkspace.transactionContext = node.transactionContext
            }
        } catch (e: Throwable) {
            // A failing init means the caller never receives this object, so the workspace has to
            // be closed here.
            olapWorkspace.close()
            throw e
        }
    }

    fun switchStatus(status: ReplicationStatus) = statusRef.set(status)

    /**
     * Closes the node only; the caller closes olapWorkspace.
     */
    override fun close() {
        // Detached first, so workspace writes stop going through the master's context before the
        // node closes.
        olapWorkspace.transactionContext = null
        node.close()
    }

    companion object {
        fun createNoneWorkspace(rootPath: String): ReplicationWorkspace = ReplicationWorkspace(null, OlapWorkspace(rootPath))
    }
}
