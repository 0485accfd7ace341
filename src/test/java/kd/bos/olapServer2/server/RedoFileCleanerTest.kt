/*
 * Tests RedoFileCleaner on six small segment files, a control file and two recovery files. clean
 * takes the current LSN and returns the names it deleted, and the callback passed to the
 * constructor counts how many cleans ran.
 */
package kd.bos.olapServer2.server

import java.io.File
import java.nio.file.Path
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.LSNUtil.FILE_SIZE as F
import kd.bos.olapServer2.replication.RecoveryFiles
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RedoFileCleanerTest {
    @Test
    fun cleansHalfTheKeptSegmentsAndTheirRecoveryFiles(@TempDir dir: Path) {
        val redo = dir.toString()
        val segs = (0L..5L).map { LSNUtil.getFileName(it * F) }
        segs.forEach { File(redo, it).writeText("r") }
        // lsn.control is not a segment and must stay.
        File(redo, "lsn.control").writeText("c")
        val rec = RecoveryFiles.getOrCreatePath(redo)
        // One recovery file name starts at 3F with a suffix, and the other at 3F+1.
        val recs = listOf("${3 * F}_1.backup", "${3 * F + 1}.backup").onEach { File(rec, it).writeText("b") }
        fun left() = File(redo).list()!!.toList() + File(rec).list()!!
        val all = left()
        var calls = 0
        // With keep 2, nothing is removed and the callback is not called.
        assertEquals(listOf<String>(), RedoFileCleaner(redo, 2) { calls++ }.clean(5 * F + 9))
        val cleaner = RedoFileCleaner(redo, 4) { calls++ }
        // At F+9, only two segments precede the current one, which is within keep 4.
        assertEquals(listOf<String>(), cleaner.clean(F + 9))
        assertEquals(all.toSet() to 0, left().toSet() to calls)
        // At 5F+9, segments 0 to 3 go, together with the recovery file named for 3F; the one named
        // for 3F+1 stays.
        assertEquals(segs.take(4) + recs[0], cleaner.clean(5 * F + 9).sorted())
        assertEquals((all - segs.take(4) - recs[0]).toSet(), left().toSet())
        assertEquals(1, calls)
        // A second clean at the same LSN finds nothing and skips the callback.
        assertEquals(listOf<String>(), cleaner.clean(5 * F + 9))
        assertEquals(1, calls)
    }
}
