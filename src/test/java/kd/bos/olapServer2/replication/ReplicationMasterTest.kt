/*
 * Tests the replication master, along with helpers that other replication tests share. startMaster
 * lays out a config, a redo directory and a backup directory under one folder and opens a
 * ReplicationWorkspace on them. Each test writes cubes with redo, then reads back the redo, the
 * control file, the backup records or the segments. The tests cover a clean close and restart, a
 * restart after the workspace is never closed, redo cleaning with a backup first, and rollback of
 * an uncommitted transaction at start.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.math.BigDecimal
import java.time.Duration
import kd.bos.olapServer2.TestCubes
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.TransactionStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.junit.jupiter.api.io.TempDir

/** A master as the program starts it: config d/rep.xml, redo d/r, backups d/b, OLAP root d/[root]. */
internal fun startMaster(d: File, keep: Int = 1024, root: String = "o"): ReplicationWorkspace {
    // The config is written only on the first call, so a later start on the same folder, even with
    // another root, reuses the first call's paths and keep count.
    val conf = File(d, "rep.xml")
    if (!conf.exists()) ReplicationConf().apply {
        _node.redoPath = File(d, "r").apply { mkdirs() }.path
        _node.backupPath = File(d, "b").apply { mkdirs() }.path
        _node.redoKeepSegments = keep
        _master.bindPort = 0
    }.save(conf)
    return ReplicationWorkspace(File(d, root).path, conf)
}

internal val ReplicationWorkspace.masterNode get() = node as ReplicationMaster
/**
 * Closes the replication workspace first, then its OLAP workspace.
 */
internal fun ReplicationWorkspace.stop() = close().also { olapWorkspace.close() }
/**
 * Returns the row count of the cube named Sales.
 */
internal fun salesRows(olap: OlapWorkspace) = olap.getCubeWorkspaceByCubeId(olap.metadata.cubes["Sales"].id).rowCount
/**
 * Reads every redo record in d/r between the two LSNs.
 */
internal fun redoRecords(d: File, start: Long, end: Long) = RedoRecordReader(File(d, "r").path, start, end).use { it.asSequence().toList() }

class ReplicationMasterTest {
    @TempDir
    lateinit var d: File

    @Test
    fun rowsReachRedoAndCloseSavesTheControlFile() {
        val w = startMaster(d)
        assertEquals(ReplicationStatus.Master, w.status)
        TestCubes.write(w.olapWorkspace.saveCube(TestCubes.cube()), 1 to 11, 2 to 12, redo = true)
        val page = w.masterNode.currentLSNContext.currentPage
        val info = w.node.getDisplayInfo().mapValues { (it.value as Pair<*, *>).second }
        // editPage is at 16384, two pages of 8192; writedLsn is one page in; no slave has
        // acknowledged yet.
        assertEquals(listOf(16384L, 8192L, -1L), listOf(info["editPage"], info["writedLsn"], info["ackedLsn"]))
        // The new cube's metadata comes first, then one transaction whose two inserts sit between
        // status records.
        assertEquals("METADATA TranStatus INSERT INSERT TranStatus", redoRecords(d, 0, page).joinToString(" ") { it.type.name })
        w.masterNode.currentLSNContext.lastACKLSN = 0 // a slave stops acknowledging: the wait ends with one warning
        assertTimeoutPreemptively(Duration.ofSeconds(30)) { w.masterNode.syncSlaves(8192) }
        // The unacknowledged wait leaves exactly one report, at Warning level.
        assertEquals(listOf(HealthReportLevel.Warning), w.olapWorkspace.healthReports.reports.map { it.level })
        w.stop()
        // A clean close stores the current page as all three LSNs of the control config.
        assertEquals(ControlConfig(page, page, page), OlapControlFile.readControlConfig(File(d, "o").path).controlConfig)
        val again = startMaster(d)
        // The restart is a master again, with both rows and at the same page.
        assertEquals(listOf(ReplicationStatus.Master, 2L, page), listOf(again.status, salesRows(again.olapWorkspace), again.masterNode.currentLSNContext.currentPage))
        again.stop()
    }

    @Test
    fun startAfterAKillContinuesAfterTheLastCommit() {
        val w = startMaster(d)
        val cw = w.olapWorkspace.saveCube(TestCubes.cube())
        TestCubes.write(cw, 1 to 11, redo = true)
        TestCubes.write(cw, 2 to 12, redo = true)
        w.masterNode.incrementBackup()
        val page = w.masterNode.currentLSNContext.currentPage
        val again = startMaster(d) // w is killed: never closed
        // The second start picks up at the page the first reached, even though the first was never
        // closed.
        assertEquals(page, again.masterNode.currentLSNContext.currentPage)
        TestCubes.write(again.olapWorkspace.getCubeWorkspaceByCubeId(1), 1 to 12, redo = true)
        again.masterNode.incrementBackup()
        val end = again.masterNode.currentLSNContext.currentPage
        assertEquals(end, again.backupRecordWorkspace.lastPoint!!.end)
        // Three insert transactions from both runs follow the cube's metadata, with no record from
        // the restart between them.
        assertEquals("METADATA TranStatus" + " INSERT TranStatus".repeat(3), redoRecords(d, 0, end).joinToString(" ") { it.type.name })
        again.stop()
        w.stop()
    }

    @Test
    fun cleanRedoFilesBacksUpThenKeepsTheNewestSegments() {
        val w = startMaster(d, keep = 4)
        val cw = w.olapWorkspace.saveCube(TestCubes.cube())
        repeat(41) { TestCubes.write(cw, 1 to 11, redo = true) } // a page each: 42 pages, 6 segments
        val names = (0..5L).map { LSNUtil.getFileName(it * LSNUtil.FILE_SIZE) }
        // Lists only the .redo files in d/r, sorted.
        val segments = { File(d, "r").list()!!.filter { it.endsWith(".redo") }.sorted() }
        assertEquals(names, segments())
        // With keep 4, cleaning removes the four oldest of the six segments and returns their
        // names.
        assertEquals(names.take(4), w.node.cleanRedoFiles().sorted())
        assertEquals(names.drop(4), segments())
        // Cleaning takes a backup first, so the last backup record ends at the current end, 42
        // pages in.
        assertEquals(42 * LSNUtil.PAGE_SIZE, w.backupRecordWorkspace.lastPoint!!.end)
        w.stop()
    }

    @Test
    fun startAfterUncleanStopRollsBackTheOpenTransaction() {
        val w = startMaster(d)
        val cw = w.olapWorkspace.saveCube(TestCubes.cube())
        TestCubes.write(cw, 1 to 11, redo = true)
        // The writer is opened and given rows but never committed.
        val open = cw.createWriter(null, null, true) // transaction 3, never committed; its first pages reach redo
        repeat(300) { open.write(InputRow(cw.metadata).apply { keys[0] = 2; keys[1] = 12; values[0] = BigDecimal.ONE }) }
        val end = w.masterNode.currentLSNContext.currentPage
        w.stop()
        // A control config that starts at 0 and ends at the open transaction's last page makes the
        // new root p replay the whole redo.
        OlapControlFile(ControlConfig(0, end, 0), ControlHead()).save(File(d, "p").apply { mkdirs() }.path)
        val p = startMaster(d, root = "p")
        // Only the committed row survives.
        assertEquals(1L, salesRows(p.olapWorkspace))
        val last = redoRecords(d, end, p.masterNode.currentLSNContext.currentPage).single() as TranStatusRecord
        // The only record written at start aborts transaction 3.
        assertEquals(listOf(3L, TransactionStatus.Aborted), listOf(last.tid, last.tranStatus))
        p.stop()
    }
}
