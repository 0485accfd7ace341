package kd.bos.olapServer2.replication

import java.io.Closeable
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

import kd.bos.olapServer2.common.Paths

/**
 * Writes redo pages into the segment files of redoPath at their LSN; a page is on disk when writePage returns.
 */
class WritedRedoFile(private val redoPath: String, lsnContext: MasterLSNContext, redoKeepSegments: Int) : Closeable {
    private var channel: FileChannel? = null
    private var fileLsn = -1L

    @Synchronized
    fun writePage(page: RedoPage) {
        val segment = LSNUtil.fileLSN(page.lsn)
        if (segment != fileLsn || channel == null) {
            channel?.close()
            channel = FileChannel.open(Paths.get(redoPath, LSNUtil.getFileName(segment)), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            fileLsn = segment
        }
        val out = channel!!
        val data = page.buffer.duplicate()
        var at = page.lsn - segment
        while (data.hasRemaining()) {
            at += out.write(data, at)
        }
        out.force(false)
        // The segment is full: its successor exists from now on, as the hot backup copies through the end LSN's segment.
        val nextSegment = LSNUtil.nextFileLSN(segment)
        if (LSNUtil.nextPageLSN(page.lsn) == nextSegment) Paths.toFile(redoPath, LSNUtil.getFileName(nextSegment)).createNewFile()
    }

    @Synchronized
    override fun close() {
        channel?.close()
        channel = null
    }
}
