package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream

/**
 * One part of a `<cube>.backup`. The driver calls init on every item, runs the queued tasks, then writeManifest and
 * writeContent on every item in the same order, and close on every item at the end.
 */
internal interface IBackupItem {
    val fileCount: Int
    fun init(parallelTasks: MutableList<() -> Unit>)
    fun writeManifest(stream: DataOutputStream)
    fun writeContent(encoder: Encoder, stream: DataOutputStream)
    fun close()
}
