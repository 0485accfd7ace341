/*
 * Starts a server from the repository's conf/replication.xml on a fresh root, checks the master's
 * backup path and its total record ending at zero, and stops it. It then checks that the server
 * starts again as master on the files left behind.
 */
package kd.bos.olapServer2.server

import java.io.File
import kd.bos.olapServer2.replication.ReplicationStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The start with the shipped config: an auto master that stops cleanly and starts again on its root. */
class OlapServerTest {
    @Test
    fun shippedConfigStartsAMasterThatStopsCleanly(@TempDir d: File) {
        val root = File(d, "olap").path
        val w = startServer(root, File("conf/replication.xml"))
        assertEquals(ReplicationStatus.Master, w.status)
        // Backups default to backupDir under the root.
        assertEquals(File(root, "backupDir").path, w.backupRecordWorkspace.backupPath)
        assertEquals(0L, w.backupRecordWorkspace.lastTotalBackupWithZero!!.end)
        stopServer(w)
        // A clean stop leaves lsn.control in the root and a redoDir directory beside it.
        assertTrue(File(root, "lsn.control").exists() && File(root, "redoDir").isDirectory)
        val again = startServer(root, File("conf/replication.xml"))
        assertEquals(ReplicationStatus.Master, again.status)
        stopServer(again)
    }
}
