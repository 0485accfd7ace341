/*
 * Tests backup and restore of an OLAP workspace, the refusal of bad backup entries, and the record
 * workspace that tracks backups and redo copies. backupOf fills a source workspace with two cubes
 * and backs it up to dir/bak, and the recovery tests restore that folder into a fresh workspace.
 * The record tests write backup records with writeBackupRecord and then read them back through a
 * second instance on the same directory, or copy redo segments between two LSNs with copyRedo.
 */
package kd.bos.olapServer2.replication

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Path
import kd.bos.olapServer2.TestCubes
import kd.bos.olapServer2.backup.BackupFileType
import kd.bos.olapServer2.replication.LSNUtil.FILE_SIZE as F
import kd.bos.olapServer2.storages.OlapWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BackupRecoveryTest {
    /**
     * Maps each file's path, relative to dir, to its bytes as a list, so assertEquals compares two
     * trees by content.
     */
    private fun files(dir: String) = File(dir).let { d -> d.walk().filter { it.isFile }.associate { it.relativeTo(d).path to it.readBytes().asList() } }

    /**
     * ids[0] becomes the id of cube "Sales" with two rows, and ids[1] the id of the partitioned
     * cube "Plan" with three rows; the method returns the backup directory path.
     */
    private fun backupOf(dir: Path, vararg ids: Int): String {
        val src = OlapWorkspace("$dir/src")
        TestCubes.write(src.saveCube(TestCubes.cube("Sales"), ids[0]), 1 to 11, 2 to 13)
        TestCubes.write(src.saveCube(TestCubes.cube("Plan", true), ids[1]), 1 to 12, 2 to 11, 2 to 13)
        return File("$dir/bak").apply { mkdirs() }.path.also { OlapBackup.backup(src, it) }
    }

    @Test
    fun backupThenRecoveryGivesBackTheCubes(@TempDir dir: Path) {
        val dst = OlapWorkspace("$dir/dst")
        OlapRecovery.recovery(dst, backupOf(dir, 7, 3))
        // Sorting by descending id puts Sales (7) before Plan (3), so the check holds whatever
        // order the metadata lists the cubes in.
        assertEquals(listOf("Sales" to 7, "Plan" to 3), dst.metadata.cubes.map { it.name to it.id }.sortedBy { -it.second })
        assertEquals(files("$dir/src"), files("$dir/dst"))
        // Sales got two rows and Plan got three in backupOf.
        assertEquals(listOf(2L, 3L), listOf(7, 3).map { dst.getCubeWorkspaceByCubeId(it).rowCount })
    }

    @Test
    fun entryLeavingTheCubeIsRefusedAndTheRestoreRolledBack(@TempDir dir: Path) {
        val bak = backupOf(dir, 1, 2)
        for (type in listOf(BackupFileType.Data, BackupFileType.Key)) {
            // Overwrites Plan's backup with a single entry whose path, "../x.keys", points outside
            // the cube directory; the loop tries this entry once as a data entry and once as a key
            // entry.
            DataOutputStream(File("$bak/Plan.backup").outputStream()).use { s ->
                val p = "../x.keys".toByteArray()
                s.writeInt(1); Encoder().WriteCoderProperties(s); s.writeInt(1)
                s.writeByte(type.value); s.writeLong(0); s.writeInt(p.size); s.write(p)
            }
            val dst = OlapWorkspace("$dir/$type")
            assertThrows(Exception::class.java) { OlapRecovery.recovery(dst, bak) }
            // The refused restore must leave the target directory empty and register no cube.
            assertEquals(listOf<String>(), File("$dir/$type").list()!!.toList())
            assertEquals(0, dst.metadata.cubes.count)
        }
    }

    @Test
    fun recordsSurviveReopeningAndTheZeroTotalIsSkipped(@TempDir dir: Path) {
        BackupRecordWorkspace.create("$dir").apply { writeBackupRecord("T", 5, 5, 5); writeBackupRecord("Z", 0, 0, 0) }
        val w = BackupRecordWorkspace.create("$dir")
        // Z is the latest record and also the latest total when zero is allowed, but
        // lastTotalBackup passes over it and returns T.
        assertEquals(listOf("Z", "T", "Z"), listOf(w.lastPoint, w.lastTotalBackup, w.lastTotalBackupWithZero).map { it?.name })
        // Once Z has a directory holding index.json, lastTotalBackup on the same instance returns
        // Z.
        File("$dir/Z").mkdir(); File("$dir/Z/index.json").writeText("{}")
        assertEquals("Z", w.lastTotalBackup?.name)
    }

    @Test
    fun copyRedoTakesTheLaterCopyAndFailsOnAMissingSegment(@TempDir dir: Path) {
        val w = BackupRecordWorkspace.create("$dir/b")
        fun seg(name: String, lsn: Long) = File("$dir/$name/${LSNUtil.getFileName(lsn)}")
        // Writes each (lsn, text) segment under b/name and records an increment from start to end
        // with total -1.
        fun inc(name: String, start: Long, end: Long, vararg segs: Pair<Long, String>) {
            segs.forEach { (l, t) -> seg("b/$name", l).apply { parentFile.mkdirs() }.writeText(t) }
            w.writeBackupRecord(name, start, end, -1)
        }
        inc("I1", 0, F + 9, 0L to "a", F to "b")
        // I1 and I2 both hold segment F, so copyRedo over 0..2F must take "bc", the later copy
        // from I2.
        inc("I2", F + 9, 2 * F, F to "bc")
        File("$dir/t").mkdir()
        w.copyRedo(0, 2 * F, "$dir/t")
        assertEquals(listOf("a", "bc"), listOf(0, F).map { seg("t", it).readText() })
        // No record reaches 2F+1, so the copy fails.
        assertThrows(RuntimeException::class.java) { w.copyRedo(0, 2 * F + 1, "$dir/t") }
        seg("b/I1", 0).delete()
        // Segment 0 is now gone from I1, and I2 holds only segment F.
        assertThrows(RuntimeException::class.java) { w.copyRedo(0, F, "$dir/t") }
    }
}
