package kd.bos.olapServer2.replication

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream
import java.io.File
import kd.bos.olapServer2.backup.BackupFileType
import kd.bos.olapServer2.backup.BaseRecovery
import kd.bos.olapServer2.backup.FileBackup
import kd.bos.olapServer2.backup.IBackupItem
import kd.bos.olapServer2.common.DefaultThreadPoolExecutor
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools

/**
 * Total and increment backups into the backup path of [backupRecordWorkspace]. Callers of a total backup hold writes
 * still at the given LSN.
 */
class OlapBackup(private val backupRecordWorkspace: BackupRecordWorkspace) {

    /**
     * A total backup, unless one exists already.
     */
    fun initTotalBackup(olapWorkspace: OlapWorkspace, lsn: Long) {
        if (backupRecordWorkspace.lastTotalBackup == null) totalBackup(olapWorkspace, lsn)
    }

    fun totalBackup(olapWorkspace: OlapWorkspace, lsn: Long) {
        val dir = backupRecordWorkspace.getBackupDir(BackupType.Total)
        try {
            FileTools.autoMakeDir(dir.path)
            backup(olapWorkspace, dir.path)
            OlapControlFile(ControlConfig(lsn, lsn, lsn), ControlHead()).save(dir.path)
            backupRecordWorkspace.writeBackupRecord(dir.name, lsn, lsn, lsn)
        } catch (e: Throwable) {
            FileTools.deleteDir(dir)
            throw e
        }
    }

    /**
     * Backs up the redo from the end of the last backup up to [endLsn] (exclusive).
     */
    fun incrementBackup(endLsn: Long, checkPoint: Long, redoPath: String) {
        val start = backupRecordWorkspace.lastPoint?.end ?: 0L
        require(endLsn >= start) { "error,increment backup end $endLsn is before the last backup end $start" }
        if (endLsn == start) return
        buildIncrementFiles(backupRecordWorkspace, start, endLsn, checkPoint, redoPath)
    }

    companion object {
        private const val INDEX = "index.json"

        /**
         * Writes a copy of index.json and one `<cube>.backup` for every cube it lists into [targetDir].
         */
        fun backup(olapWorkspace: OlapWorkspace, targetDir: String) {
            val rootPath = olapWorkspace.rootPath
            val index = Paths.toFile(rootPath, INDEX)
            if (index.exists()) index.copyTo(Paths.toFile(targetDir, INDEX), true)
            else OlapMetadataBuilder.writeTo(targetDir, emptyList())
            for (cube in OlapMetadataBuilder.readFrom(targetDir).cubes) {
                backupCube(rootPath, cube.name, Paths.toFile(targetDir, "${cube.name}.backup"))
            }
        }

        /**
         * Header (format version, LZMA properties, entry count), the manifest, then each file's LZMA stream.
         */
        private fun backupCube(rootPath: String, cubeName: String, target: File) {
            val cubeDir = Paths.toFile(Paths.get(rootPath, cubeName).toString())
            require(cubeDir.isDirectory) { "Cube directory $cubeDir does not exist" }
            val items: List<IBackupItem> = cubeDir.walk().filter { it.isFile }.sortedBy { it.path }.map {
                FileBackup(cubeName, rootPath, it.relativeTo(cubeDir).invariantSeparatorsPath, BackupFileType.ofFileName(it.name))
            }.toList()
            try {
                val tasks = ArrayList<() -> Unit>()
                items.forEach { it.init(tasks) }
                DefaultThreadPoolExecutor("cubeBackup", OlapContext.currentContext).use { pool -> tasks.forEach { pool.submit(it) } }
                DataOutputStream(target.safeOutputStream().buffered()).use { stream ->
                    val encoder = Encoder()
                    stream.writeInt(BaseRecovery.FILE_VERSION)
                    encoder.WriteCoderProperties(stream)
                    stream.writeInt(items.sumOf { it.fileCount })
                    items.forEach { it.writeManifest(stream) }
                    items.forEach { it.writeContent(encoder, stream) }
                }
            } finally {
                items.forEach { it.close() }
            }
        }

        /**
         * A new increment directory with the redo segments of [start, end) from [redoPath], the recovery files of that
         * range in the backup path, and its record.
         */
        fun buildIncrementFiles(backupRecordWorkspace: BackupRecordWorkspace, start: Long, end: Long, checkPoint: Long, redoPath: String) {
            require(end > start) { "endLsn must more than startLsn" }
            val dir = backupRecordWorkspace.getBackupDir(BackupType.Increment)
            try {
                FileTools.autoMakeDir(dir.path)
                BackupRecordWorkspace.copySegments(redoPath, start, end, dir.path)
                BackupRecordWorkspace.copyRecoveryFiles(redoPath, start, end, backupRecordWorkspace.backupPath)
                backupRecordWorkspace.writeBackupRecord(dir.name, start, end, checkPoint)
            } catch (e: Throwable) {
                FileTools.deleteDir(dir)
                throw e
            }
        }
    }
}
