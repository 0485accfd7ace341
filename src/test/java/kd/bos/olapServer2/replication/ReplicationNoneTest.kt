/*
 * Checks a config with master replication off, read with auto-master off: the node starts with
 * status None and refuses cleanRedoFiles with NotSupportedException.
 */
package kd.bos.olapServer2.replication

import java.io.File
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.server.ReplicationWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ReplicationNoneTest {
    @Test
    fun noneNodeStartsAsNoneAndRefusesCleaning(@TempDir d: File) {
        val conf = File(d, "rep.xml")
        ReplicationConf(_master = ReplicationConf.MasterConfig(masterReplication = false)).save(conf)
        val w = ReplicationWorkspace(d.path, conf, false)
        assertEquals(ReplicationStatus.None, w.status)
        assertThrows<NotSupportedException> { w.node.cleanRedoFiles() }
        w.stop()
    }
}
