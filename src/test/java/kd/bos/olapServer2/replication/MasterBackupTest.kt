/*
 * Tests master-side total, increment and hot total backups by restoring them. Each test drives a
 * master from startMaster, writes rows with redo, takes backups and stops the master. restored()
 * then replays d/b into a fresh none workspace under d/x and counts the Sales rows.
 */
package kd.bos.olapServer2.replication

import java.io.File
import kd.bos.olapServer2.TestCubes
import kd.bos.olapServer2.server.ReplicationWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MasterBackupTest {
    @TempDir
    lateinit var d: File

    private fun restored(): Long {
        // Recovery reads the backups in d/b, the backup path that startMaster configured.
        val r = ReplicationWorkspace.createNoneWorkspace(File(d, "x").path)
        OlapRecovery(r, File(d, "b").path).recoveryAndReplay()
        return salesRows(r.olapWorkspace).also { r.stop() }
    }

    @Test
    fun totalAndIncrementBackupsRestoreLaterRows() {
        // A cube written through a none workspace, without redo, exists before the master first
        // starts.
        val none = ReplicationWorkspace.createNoneWorkspace(File(d, "o").path)
        TestCubes.write(none.olapWorkspace.saveCube(TestCubes.cube()), 1 to 11)
        none.stop()
        val w = startMaster(d)
        assertNotNull(w.backupRecordWorkspace.lastTotalBackup) // initLockTotalBackup of a workspace with a cube
        val cw = w.olapWorkspace.getCubeWorkspaceByCubeId(1)
        TestCubes.write(cw, 2 to 12, redo = true)
        w.masterNode.totalBackup()
        TestCubes.write(cw, 1 to 12, 2 to 11, redo = true)
        w.masterNode.incrementBackup()
        w.stop()
        // Rows (1,11) and (2,12), then (1,12) and (2,11), give four rows; the last two come only
        // from the increment.
        assertEquals(4L, restored())
    }

    @Test
    fun hotTotalBackupFromZeroThenFromTotalPlusRedo() {
        val w = startMaster(d)
        val cw = w.olapWorkspace.saveCube(TestCubes.cube())
        TestCubes.write(cw, 1 to 11, redo = true)
        w.masterNode.hotTotalBackup()
        TestCubes.write(cw, 2 to 12, redo = true)
        w.masterNode.hotTotalBackup()
        // After a hot total backup, the start, end and total of the last record all equal the
        // checkpoint.
        val cp = w.masterNode.currentLSNContext.checkPoint
        val last = w.backupRecordWorkspace.lastPoint!!
        assertEquals(BackupRecord(last.name, cp, cp, cp), last)
        w.stop()
        assertEquals(2L, restored())
    }

    @Test
    fun hotTotalBackupAtASegmentBoundary() {
        val w = startMaster(d)
        val cw = w.olapWorkspace.saveCube(TestCubes.cube())
        TestCubes.write(cw, 1 to 11, redo = true)
        w.masterNode.totalBackup()
        TestCubes.write(cw, 1 to 12, redo = true)
        w.masterNode.incrementBackup()
        var rows = 2L
        // Each write moves the checkpoint by one page; the next assertion needs it to land exactly
        // on the end of the second segment.
        while (w.masterNode.currentLSNContext.checkPoint < 2 * LSNUtil.FILE_SIZE) {
            TestCubes.write(cw, 2 to 11, redo = true) // a page each
            rows++
        }
        assertEquals(2 * LSNUtil.FILE_SIZE, w.masterNode.currentLSNContext.checkPoint)
        w.masterNode.hotTotalBackup()
        w.stop()
        // rows starts at 2 for (1,11) and (1,12) and counts each write made in the loop.
        assertEquals(rows, restored())
    }
}
