/*
 * Manages a ring of count redo buffer pages shared by producer threads and one maximum-priority
 * worker thread that syncs the pages in LSN order. A producer claims the next page with markOccupy
 * through a compare-and-swap on takeNext, fills it, then calls markMergeBuffer to mark it FINISH.
 * The worker moves flushNext over the leading run of FINISH pages, calling sync on each and
 * recording flushLSN. forceSync waits until a given LSN has been flushed, and close drains all
 * claimed pages before stopping the worker. The first sync failure is stored and rethrown to
 * callers.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.concurrent.locks.LockSupport

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

class RedoWriter(private val masterLSNContext: MasterLSNContext, private val count: Int, private val sync: (bufferIndex: Int) -> Unit) : Closeable {
    /**
     * A page is EMPTY when free, OCCUPY while a producer holds it, and FINISH once it is filled
     * and waiting for sync.
     */
    enum class WriteState {
        EMPTY,
        OCCUPY,
        FINISH
    }

    /**
     * takeNext is the LSN of the next page to claim and flushNext the next page to sync; their
     * difference is the span of claimed but unsynced pages, capped at fullLength.
     */
    @Volatile
    private var takeNext: Long
    @Volatile
    private var flushNext: Long
    /** The first sync failure: the worker stops, and markOccupy, forceSync and close throw it. */
    @Volatile
    private var syncError: Exception? = null
    private val availableBuffer: Array<WriteState> = Array(count) { WriteState.EMPTY }
    private val fullLength = count * LSNUtil.PAGE_SIZE
    private val work: Worker = Worker(RedoWriter::class.java.name)

    init {
        takeNext = masterLSNContext.currentPage
        flushNext = takeNext

        work.priority = Thread.MAX_PRIORITY
        work.start()
    }


    private inner class Worker(name: String) : Thread(name) {
        @Volatile
        var isStop = false
        override fun run() {
            // While idle, the worker spins, starts yielding after 100 empty polls and parks after
            // 110 until noticeSync unparks it; any flush resets the count.
            var emptyPollTimes: Long = 0
            while (true) {
                if (isInterrupted || syncError != null) {
                    isStop = true
                    break
                }
                if (takeNext != flushNext) {
                    forceFlush()
                    emptyPollTimes = 0
                } else {
                    emptyPollTimes++

                    if (emptyPollTimes > 100) {
                        Thread.yield()
                    }

                    if (emptyPollTimes > 110) {
                        LockSupport.park(this)
                    }
                }
            }
        }
    }


    private fun noticeSync() {
        LockSupport.unpark(work)
    }

    fun markMergeBuffer(index: Int) {
        availableBuffer[index] = WriteState.FINISH

        noticeSync()
    }

    /**
     * Return Pair
     * first: sync address
     * second: buffer index
     */
    fun markOccupy(): Pair<Long, Int> {
        syncError?.let { throw it }
        val oldValue = takeNext

        // When the ring is full it returns (-1, -1) instead of blocking; for example, with count 4
        // this happens once four pages are claimed but unsynced.
        if (oldValue - flushNext >= fullLength) {
            //buffer is full
            return Pair(-1, -1)
        }
        val newValue = LSNUtil.nextPageLSN(oldValue)

        // A lost compare-and-swap race also returns (-1, -1) rather than retrying.
        if (compareAndSet(oldValue, newValue)) {
            val index = toIndex(oldValue)

            availableBuffer[index] = WriteState.OCCUPY

            // takeNext is read again here, so it can already be past newValue if another producer
            // claimed a page in between.
            masterLSNContext.currentPage = takeNext

            return Pair(oldValue, index)
        }

        return Pair(-1, -1)
    }

    private fun compareAndSet(expectedValue: Long, newValue: Long): Boolean {
        return Bits.unsafe.compareAndSwapLong(this, Bits.unsafe.objectFieldOffset(this.javaClass.getDeclaredField("takeNext")), expectedValue, newValue)
    }

    private fun toIndex(value: Long): Int {
        // shr 13 divides the LSN by 8192 and the modulo wraps the result into the ring; for
        // example, with count 4, LSN 40960 gives 5 % 4 = 1.
        return ((value shr 13) % count).toInt()
    }

    private fun forceFlush() {
        try {
            val offset = findFlushOffset()

            // On failure flushNext is not advanced, the page stays FINISH and the worker stops.
            syncRedoData(offset)
        } catch (e: Exception) {
            OlapLogger.logger.error("redoBuffer 强制刷新同步操作发生异常", e)
            syncError = e
        }
    }

    private fun syncRedoData(offset: Int) {
        for (i in 0 until offset) {
            val index = toIndex(flushNext)

            sync(index)

            // flushLSN is set to the starting LSN of the page just synced, before flushNext moves
            // past it.
            masterLSNContext.flushLSN = flushNext
            availableBuffer[index] = WriteState.EMPTY

            flushNext = LSNUtil.nextPageLSN(flushNext)
        }
    }

    private fun findFlushOffset(): Int {
        var offset = 0
        // Only the leading run of FINISH pages is counted, so a page still OCCUPY holds back later
        // finished pages and the sync order follows the LSN order.
        for (i in flushNext until takeNext step LSNUtil.PAGE_SIZE) {
            val index = toIndex(i)

            if (availableBuffer[index] != WriteState.FINISH) {
                break
            }

            offset++
        }
        return offset
    }

    fun forceSync(syncPoint: Long) {
        // Busy-waits and wakes the worker on each pass, and throws as soon as a sync failure has
        // been recorded.
        while (masterLSNContext.flushLSN < syncPoint) {
            syncError?.let { throw it }
            noticeSync()
        }
    }

    override fun close() {
        // Returns only after every taken page is marked FINISH and synced, or a sync failed.
        while (takeNext != flushNext && syncError == null) {
            noticeSync()
            Thread.sleep(1)
        }
        work.interrupt()

        // Waits for the worker to notice the interrupt and set isStop before any stored error is
        // rethrown.
        while (!work.isStop) {
            noticeSync()
            Thread.sleep(1)
        }
        syncError?.let { throw it }
    }
}
