package kd.bos.olapServer2.replication

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * A total backup has start == end == checkPoint; (name, 0, 0, 0) without a directory is an empty "zero" total.
 * An increment covers the redo of [start, end); a checkPoint of -1 means end.
 */
data class BackupRecord(val name: String, val start: Long, val end: Long, val checkPoint: Long)

enum class BackupType { Total, Increment }

/**
 * The backups under [backupPath]: one record line `name,start,end,checkPoint` per backup in the record file, in
 * the order they were made, the backup directories, and the recovery files.
 */
class BackupRecordWorkspace private constructor(val backupPath: String) {
    private val recordFile = Paths.toFile(backupPath, RECORD_FILE)
    private val records = ArrayList<BackupRecord>()

    init {
        if (recordFile.exists()) recordFile.readLines().filter { it.isNotBlank() }.forEach {
            val p = it.split(',')
            records.add(BackupRecord(p[0], p[1].toLong(), p[2].toLong(), p[3].toLong()))
        }
    }

    val lastPoint: BackupRecord? get() = synchronized(records) { records.lastOrNull() }

    val lastTotalBackup: BackupRecord?
        get() = synchronized(records) { records.lastOrNull { it.start == it.end && !isZeroEmptyTotalRecord(it) } }

    val lastTotalBackupWithZero: BackupRecord? get() = synchronized(records) { records.lastOrNull { it.start == it.end } }

    /**
     * A total backup can sit at LSN 0 too; only the zero record has no index.json.
     */
    fun isZeroEmptyTotalRecord(record: BackupRecord): Boolean =
            record.start == 0L && record.end == 0L && !Paths.toFile(Paths.get(backupPath, record.name).toString(), INDEX).exists()

    /**
     * A new directory name under backupPath, not created yet.
     */
    fun getBackupDir(type: BackupType): File = synchronized(records) {
        val base = type.name + "_" + SimpleDateFormat("yyyyMMddHHmmssSSS").format(Date())
        var name = base
        var i = 1
        while (Paths.toFile(backupPath, name).exists() || records.any { it.name == name }) name = base + "_" + i++
        Paths.toFile(backupPath, name)
    }

    fun writeBackupRecord(name: String, start: Long, end: Long, checkPoint: Long) {
        synchronized(records) {
            Paths.createOutputStream(recordFile, true).use {
                it.write("$name,$start,$end,$checkPoint\n".toByteArray())
            }
            records.add(BackupRecord(name, start, end, checkPoint))
        }
    }

    /**
     * Copies the redo segments that cover [startLsn, endLsn) out of the increment directories, in record order, so a
     * segment that two increments share ends up as the later, fuller copy.
     */
    fun copyRedo(startLsn: Long, endLsn: Long, targetPath: String) {
        require(endLsn > startLsn) { "endLsn must more than startLsn" }
        var covered = startLsn
        val increments = synchronized(records) { records.filter { it.start < it.end && it.start < endLsn && it.end > startLsn } }
        for (record in increments) {
            if (record.start > covered) throw Res.getRuntimeException(Res.BackupUtilExcetion_4, LSNUtil.getFileName(covered))
            copySegments(Paths.get(backupPath, record.name).toString(), maxOf(startLsn, record.start),
                    minOf(endLsn, record.end), targetPath)
            covered = maxOf(covered, record.end)
        }
        if (covered < endLsn) throw Res.getRuntimeException(Res.BackupUtilExcetion_4, LSNUtil.getFileName(covered))
    }

    fun copyRecoveryFilesFromBackup(startLsn: Long, endLsn: Long, targetPath: String) =
            copyRecoveryFiles(backupPath, startLsn, endLsn, targetPath)

    companion object {
        private const val RECORD_FILE = "backup.records"
        private const val INDEX = "index.json"

        fun create(backupPath: String): BackupRecordWorkspace {
            FileTools.autoMakeDir(backupPath)
            return BackupRecordWorkspace(backupPath)
        }

        /**
         * Copies the recovery files of [startLsn, endLsn] from sourceRoot's recovery directory to targetRoot's.
         */
        fun copyRecoveryFiles(sourceRoot: String, startLsn: Long, endLsn: Long, targetRoot: String) {
            val files = Paths.toFile(RecoveryFiles.getOrCreatePath(sourceRoot)).listFiles { _, name -> name.endsWith(".backup") }
            if (files.isNullOrEmpty()) return
            val target = RecoveryFiles.getOrCreatePath(targetRoot)
            for (file in files) {
                if (LSNUtil.getLsnByBackupFileName(file.nameWithoutExtension) in startLsn..endLsn)
                    Files.copy(file.toPath(), Paths.get(target, file.name), StandardCopyOption.REPLACE_EXISTING)
            }
        }

        /**
         * Copies whole segments, from the one holding startLsn to the one holding the last byte before endLsn.
         */
        internal fun copySegments(sourcePath: String, startLsn: Long, endLsn: Long, targetPath: String) {
            var cur = LSNUtil.fileLSN(startLsn)
            val last = LSNUtil.fileLSN(endLsn - 1)
            while (cur <= last) {
                val name = LSNUtil.getFileName(cur)
                val source = Paths.toFile(sourcePath, name)
                if (!source.exists()) throw Res.getRuntimeException(Res.BackupUtilExcetion_4, name)
                Files.copy(source.toPath(), Paths.get(targetPath, name), StandardCopyOption.REPLACE_EXISTING)
                cur = LSNUtil.nextFileLSN(cur)
            }
        }
    }
}
