/*
 * Tests saving and reading ReplicationConf, and its validity checks. The first test round-trips
 * every node, master and slave field. The second shows that a read with auto-master enabled turns
 * a config with neither role into a master with a default port and default paths, and that
 * checkValid refuses missing directories.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReplicationConfTest {
    /**
     * Flattens every compared field into one list, so a single assertEquals covers them all.
     */
    private fun ReplicationConf.all() = listOf(_node.serverID, _node.redoPath, _node.redoKeepSegments, _node.enableStat,
        _node.vip, _node.backupPath, _master.masterReplication, _master.bindPort, _master.synSlavesID,
        _master.enableWriteDisk, _slave.slaveReplication, _slave.host, _slave.port)

    @Test
    fun saveThenReadBack(@TempDir dir: Path) {
        // The redo path holds < and &, so the read-back checks that these characters survive the
        // saved file.
        val conf = ReplicationConf(ReplicationConf.NodeConfig(3, "$dir/r<&", 7, false, "10.0.0.2", "$dir/b"),
            ReplicationConf.MasterConfig(false, 9191, arrayListOf(2, 5), false), ReplicationConf.SlaveConfig(true, "h", 7))
        val file = File("$dir/c.xml").also { conf.save(it) }
        assertEquals(conf.all(), ReplicationConf.read(file, true, dir.toString()).all())
    }

    @Test
    fun autoMasterWhenNeitherRole(@TempDir dir: Path) {
        val file = File("$dir/c.xml")
        ReplicationConf(ReplicationConf.NodeConfig(redoPath = "", backupPath = ""),
            ReplicationConf.MasterConfig(false, -1)).save(file)
        // With the auto flag off, the master role stays off.
        assertEquals(false, ReplicationConf.read(file, false, "$dir")._master.masterReplication)
        val conf = ReplicationConf.read(file, true, "$dir")
        // With the flag on, neither role becomes master, port -1 becomes 0, and empty paths
        // default to redoDir and backupDir under the root.
        assertEquals(listOf(true, 0, false, "$dir/redoDir", "$dir/backupDir"), conf.run {
            listOf(_master.masterReplication, _master.bindPort, _slave.slaveReplication, _node.redoPath, _node.backupPath) })
        conf.checkValid()
        File("$dir/backupDir").delete()
        // checkValid fails once the backup directory is gone.
        assertThrows(RuntimeException::class.java) { conf.checkValid() }
        conf._node.backupPath = "$dir"
        conf._node.redoPath = "$dir/none"
        // checkValid also fails for a redo path that does not exist.
        assertThrows(RuntimeException::class.java) { conf.checkValid() }
    }
}
