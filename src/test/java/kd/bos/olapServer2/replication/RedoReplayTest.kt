/*
 * Tests replaying redo into a workspace through OlapRecovery.replayRedo. The first test replays a
 * master's redo from d/r into a fresh none workspace; the second replays from a directory with no
 * segments and expects an error.
 */
package kd.bos.olapServer2.replication

import java.io.File
import kd.bos.olapServer2.TestCubes
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RedoReplayTest {
    @TempDir
    lateinit var d: File

    @Test
    fun replaysMasterRedoIntoAFreshWorkspace() {
        val w = startMaster(d)
        TestCubes.write(w.olapWorkspace.saveCube(TestCubes.cube(partitioned = true)), 1 to 11, 2 to 12, 2 to 13, redo = true)
        // The current page after the writes is the end LSN to replay to, and replayRedo must
        // return it.
        val end = w.masterNode.currentLSNContext.currentPage
        w.stop()
        val r = ReplicationWorkspace.createNoneWorkspace(File(d, "x").path)
        assertEquals(end, OlapRecovery.replayRedo(r, ControlConfig(0, end, 0), File(d, "r").path))
        // The cube is partitioned, so rows with first key 1 and first key 2 land in separate
        // partitions, one row and two rows.
        assertEquals(listOf(1L, 2L), r.olapWorkspace.getCubeWorkspaceByCubeId(1).partitionWorkspaces.map { it.rowCount })
        r.stop()
    }

    @Test
    @Timeout(10) // replay polls until isError()
    fun aMissingSegmentEndsInReplayError() {
        val r = ReplicationWorkspace.createNoneWorkspace(d.path)
        // The directory holds no segment covering 0..8192, so the replay fails with the
        // ReplicationManagerException_1 message.
        val e = assertThrows<RuntimeException> { OlapRecovery.replayRedo(r, ControlConfig(0, 8192, 0), d.path) }
        assertEquals(Res.ReplicationManagerException_1, e.message)
        // Exactly one health report is left behind, at Error level.
        assertEquals(HealthReportLevel.Error, r.olapWorkspace.healthReports.reports.single().level)
        r.stop()
    }
}
