/*
 * Captures one file into a backup archive. init records the source length and, when
 * copyToTempFolder is set, snapshots the file into a temp file: MetaData at once, any other type
 * as a task appended to parallelTasks for the caller to run. writeManifest then emits type, length
 * and path, and writeContent LZMA-encodes the temp copy, or the source when no copy was made. init
 * must come before writeManifest, because contentLength stays -1 until then and the require
 * rejects it. close deletes only the temp copy.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream
import java.io.File
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.common.safeOutputStream

internal open class FileBackup(
        private val sourcePath: String,
        private val fileType: BackupFileType,
        private val relativePath: String,
        private val copyToTempFolder: Boolean = true) : IBackupItem {
    internal constructor(cubeName: String, rootPath: String, relativePath: String, fileType: BackupFileType):this(
            Paths.get(rootPath, cubeName, relativePath).toString(), fileType, relativePath)
    private var tmpFile: File? = null
    /**
     * -1 marks that init has not run yet.
     */
    private var contentLength: Long = -1

    /**
     * Counts encoded bytes rather than characters, so it matches the byte array written after it;
     * for example, "cube/a.dat" gives 10.
     */
    private val pathLength: Int get() = relativePath.toByteArray().size
    override val fileCount: Int get() = 1

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val sourceFile = fileSafeConstructor(sourcePath)
        contentLength = sourceFile.length()

        if (this.copyToTempFolder) {
            val targetFile = ITempFolder.createTempFile("backupFile", ".tmp")
            this.tmpFile = targetFile
            // MetaData is copied before init returns; other types are only copied once the caller
            // runs the queued task.
            if(this.fileType == BackupFileType.MetaData)
                directCopy(sourceFile, targetFile)
            else
                parallelTasks.add{directCopy(sourceFile, targetFile)}
        }
    }

    override fun writeManifest(stream: DataOutputStream) {
        stream.writeByte(this.fileType.value)

        require(this.contentLength >= 0)
        stream.writeLong(this.contentLength)

        stream.writeInt(this.pathLength)
        stream.write(this.relativePath.toByteArray())
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        (tmpFile ?: fileSafeConstructor(sourcePath)).safeInputStream().buffered().use {
            // Both sizes of -1 leave the stream lengths unknown to the encoder, and null passes no
            // progress callback.
            encoder.Code(it, stream, -1, -1, null)
        }
    }

    override fun close() {
        // tmpFile is null when no copy was made, so the source file is never deleted here.
        this.tmpFile?.delete()
    }

    private fun directCopy(sourceFile: File, targetFile: File) {
        val fos = targetFile.safeOutputStream()
        // If the source cannot be opened, the already opened target stream is closed before the
        // error is rethrown.
        val inputStream = try { sourceFile.safeInputStream() } catch (e: Exception) { fos.close(); throw e }
        try {
            val buffer = ByteArray(4096)
            var n = inputStream.read(buffer)
            // read returns -1 only at end of stream, so a 0-byte read just loops again.
            while (n >= 0) {
                fos.write(buffer, 0, n)
                n = inputStream.read(buffer)
            }
        } finally {
            inputStream.close(); fos.close()
        }
    }
}
