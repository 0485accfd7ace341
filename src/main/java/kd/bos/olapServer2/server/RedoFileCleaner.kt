/*
 * Deletes old redo segment files, and the recovery backup files that go with them, once more than
 * two segments are kept. The cut-off LSN lies half the kept-segment count before the file holding
 * nextLsn, and the deleted file names are returned.
 */
package kd.bos.olapServer2.server

import java.io.File
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.RecoveryFiles

class RedoFileCleaner(
    private val redoPath: String,
    private val redoKeepSegments: Int,
    private val beforeCleanCallback: () -> Unit = {}
) {

    /**
     * beforeCleanCallback 在有redo文件需要删除时、删除之前调用
     */
    fun clean(nextLsn: Long): ArrayList<String> {
        // With two or fewer kept segments, cleaning is turned off entirely.
        if (redoKeepSegments <= 2)
            return arrayListOf();

        // 清理的文件是所保留redo文件的一半，其实保留redo文件为N，且N为偶数，那么清理的是小于等于(N+1)/2的redo文件
        // 如保留1-10，快照10，10已经刷盘了，但是读取快照，需要读到10，因此再次清理后，保留的是6-10
        val lastDeleteLsn = LSNUtil.prevNFileLSN(nextLsn, redoKeepSegments / 2L)
        // A value of -1 means there are not enough earlier files to step back through, so nothing
        // is deleted.
        if (lastDeleteLsn == -1L)
            return arrayListOf()
        // The cut-off must never be the file that contains nextLsn.
        require(lastDeleteLsn != LSNUtil.fileLSN(nextLsn))
        val lastDeleteFile = LSNUtil.getFileName(lastDeleteLsn)
        val realDelFiles = arrayListOf<String>()
        // Files are chosen by comparing their names as strings against the cut-off file name.
        val deleteFiles =
            fileSafeConstructor(redoPath).listFiles { _, fileName -> fileName.endsWith(".redo")
                    && fileName <= lastDeleteFile }
        if (!deleteFiles.isNullOrEmpty()) {
            // The callback runs once, and only when at least one redo file will be deleted.
            beforeCleanCallback()
            deleteFiles.forEach {
                if (!it.delete())
                    // A failed delete stops the clean; files already removed stay removed, and
                    // backups are left untouched.
                    throw IllegalArgumentException("RedoFileCleaner delete ${it.name} failed")
                realDelFiles.add(it.name)
            }
        }
        // Backups are cleaned even when no redo file matched.
        deleteRecoveryFiles(redoPath, lastDeleteLsn, realDelFiles)

        return realDelFiles
    }

    private fun deleteRecoveryFiles(
        redoPath: String, delLsn: Long, realDeleteFiles: ArrayList<String>
    ) {
        val recoveryBackupPath = RecoveryFiles.getOrCreatePath(redoPath)
        val files = fileSafeConstructor(recoveryBackupPath).listFiles { _, filename ->
            filename.endsWith(".backup")
        }
        files?.forEach { file ->
            val fileLsn = LSNUtil.getLsnByBackupFileName(file.nameWithoutExtension)
            // Backups at or below the cut-off are deleted, and their names go into the same result
            // list.
            if (fileLsn <= delLsn) {
                if (!file.delete())
                    throw IllegalArgumentException("RedoFileCleaner delete ${file.name} failed")
                realDeleteFiles.add(file.name)
            }
        }
    }

}
