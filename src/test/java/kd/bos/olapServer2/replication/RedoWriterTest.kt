/*
 * Tests the ring of pages in RedoWriter. markOccupy hands out an (LSN, slot) pair, markMergeBuffer
 * marks that slot as filled, and the sync callback receives slots in LSN order. forceSync waits
 * until a given LSN is synced and rethrows a sync failure.
 */
package kd.bos.olapServer2.replication

import java.io.IOException
import java.time.Duration
import java.util.Collections
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.assertTimeoutPreemptively

class RedoWriterTest {
    @Test
    fun pagesSyncInLsnOrderWhateverOrderTheyFinish() {
        val synced = Collections.synchronizedList(ArrayList<Int>())
        // A ring of four slots starting at LSN 0; the callback records each slot as it is synced.
        RedoWriter(MasterLSNContext(0, 0), 4) { synced.add(it) }.use { w ->
            val pages = List(4) { w.markOccupy() }
            // Slot i starts at LSN i * 8192.
            assertEquals(List(4) { it * 8192L to it }, pages)
            assertEquals(-1L to -1, w.markOccupy()) // the ring is full
            for (i in 3 downTo 1) w.markMergeBuffer(pages[i].second)
            Thread.sleep(50)
            // Slot 0 is not merged yet, so slots 1 to 3 wait unsynced.
            assertEquals(emptyList<Int>(), synced)
            w.markMergeBuffer(pages[0].second)
            w.forceSync(pages[3].first)
            assertEquals(listOf(0, 1, 2, 3), synced)
            // Slot 0 is free again, and its next page starts at LSN 32768, four pages on.
            assertEquals(32768L to 0, w.markOccupy())
            w.markMergeBuffer(0)
        }
    }

    @Test
    fun aFailingSyncIsReportedToTheWaiters() {
        val w = RedoWriter(MasterLSNContext(0, 0), 2) { throw IOException("disk") }
        // Every later call must see the IOException the callback threw instead of blocking.
        w.markMergeBuffer(w.markOccupy().second)
        assertTimeoutPreemptively(Duration.ofSeconds(10)) {
            assertThrows<IOException> { w.forceSync(0) }
            assertThrows<IOException> { w.markOccupy() }
            assertThrows<IOException> { w.close() }
        }
    }
}
