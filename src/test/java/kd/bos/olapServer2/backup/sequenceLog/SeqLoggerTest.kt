/*
 * Tests SeqLogger end to end in a temporary directory. It writes seven records, then reopens the
 * log and reads records by id, by time range, by id list and through a directory scan, and it
 * clears old logs. A second test checks how FaultToleranceCustomer orders records, drops repeats
 * and holds back gaps until flush.
 */
package kd.bos.olapServer2.backup.sequenceLog

import kd.bos.olapServer2.common.NotSupportedException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.Executors

class SeqLoggerTest {
    private suspend fun Flow<CommandLogRecord>.ids() = toList().map { it.id }

    @Test
    fun writeSplitZipReopenReadClear(@TempDir dir: File) = runBlocking {
        val s = SeqLogger.createStrategy(CommandLogRecord::class.java, "cmd")
        val r = SeqLogger.createReader(CommandLogRecord::class.java)
        val pool = Executors.newSingleThreadExecutor()
        // Both openings share the same strategy and single-thread pool, so the second opening
        // finds the files the first one left.
        fun open() = SeqLogger(dir.path, 3, 2, 4, pool, s)
        open().use { log ->
            (1L..7).forEach { log.write(it, "d\t$it\n") }
            // An empty task on the single-thread pool finishes only after every task queued before
            // it. This makes sure the background work the logger submitted is done before the
            // directory is listed.
            pool.submit {}.get()
            assertEquals(listOf("log2", "logz"), dir.list()!!.map { it.substringAfterLast('.') }.sorted())
        }
        open().use { log ->
            assertEquals(7, log.lastCommandId)
            val mid = LocalDateTime.now()
            // The pause puts records 8 to 10 strictly after mid, so the time-range read returns
            // only those three.
            Thread.sleep(5)
            log.read(1L, r) // never collected, so no clear or split on another thread waits for it
            // Clearing must not block on the flow from the previous line, which is never
            // collected. If it hangs, the test fails after ten seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(10)) { log.clearOldLog(LocalDate.of(2000, 1, 1)) }
            (8L..10).forEach { log.write(it, "d\t$it\n") }
            assertEquals(listOf(8L, 9, 10), log.read(mid, LocalDateTime.now(), r).ids())
            assertEquals((5L..10).toList(), log.read(5L, r).ids())
            assertEquals(listOf("d\t2\n", "d\t9\n"), log.read(arrayOf(2L, 9L), r).toList().map { it.data })
            assertEquals(listOf<Long>(), log.read(arrayOf(), r).ids())
            assertEquals((3L..8).toList(), SeqLogger.readDirectoryFlow(s, dir.path, null, null, 3L, 8L, r).ids())
            log.clearOldLog(LocalDate.now())
            assertEquals(3, dir.list()!!.size)
            log.clearOldLog(LocalDate.now().plusDays(1))
            assertEquals(listOf(10L), log.read(1L, r).ids())
            assertEquals(1, dir.list()!!.size)
        }
        pool.shutdown()
        assertThrows<NotSupportedException> { SeqLogger.createReader(ISeqLogRecord::class.java) }
        assertThrows<NotSupportedException> { SeqLogger.createStrategy(ISeqLogRecord::class.java, "x") }
        Unit
    }

    @Test
    fun faultToleranceOrderAndGaps() {
        val got = mutableListOf<Long>()
        val c = FaultToleranceCustomer<String>(2, 1) { id, _ -> got.add(id) }
        // Expected outcome: the repeated 1 is dropped. 3 arrives after 4 was already delivered and
        // never appears. 9 is held back until flush.
        listOf(2L, 1, 1, 5, 6, 4, 3, 9).forEach { c.deal(it, "") }
        assertEquals(listOf(1L, 2, 4, 5, 6), got)
        c.flush()
        assertEquals(listOf(1L, 2, 4, 5, 6, 9), got)
    }
}
