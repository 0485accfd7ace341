package kd.bos.olapServer2.replication

import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLongArray

/**
 * The ring of pages that redo records are merged into; its RedoWriter hands each finished page to onPage in
 * LSN order. One merge at a time, so the pages of one merge follow each other; its last page is zero-padded.
 */
class RedoBuffer(lsnContext: MasterLSNContext, private val onPage: (RedoPage) -> Unit) : Closeable {
    private val pages = Array(COUNT) { ByteArray(LSNUtil.PAGE_SIZE.toInt()) }
    private val pageLsns = AtomicLongArray(COUNT)
    private val writer = RedoWriter(lsnContext, COUNT) { i ->
        onPage(RedoPage(pageLsns[i], ByteBuffer.wrap(pages[i]).asReadOnlyBuffer()))
    }

    /**
     * Returns the LSN of the last page used: forceSync waits for flushLSN, a page LSN, to reach it.
     */
    @Synchronized
    fun forceMerge(buffer: ByteBuffer): Long {
        val source = buffer.duplicate()
        var lsn: Long
        do {
            var taken = writer.markOccupy()
            // (-1, -1): the ring is full until the writer syncs a page
            while (taken.first < 0) {
                Thread.yield()
                taken = writer.markOccupy()
            }
            val page = pages[taken.second]
            val n = minOf(source.remaining(), page.size)
            source.get(page, 0, n)
            page.fill(0, n)
            lsn = taken.first
            pageLsns[taken.second] = lsn
            writer.markMergeBuffer(taken.second)
        } while (source.hasRemaining())
        return lsn
    }

    fun forceSync(syncPoint: Long) = writer.forceSync(syncPoint)

    override fun close() = writer.close()

    companion object {
        private const val COUNT = 8
    }
}
