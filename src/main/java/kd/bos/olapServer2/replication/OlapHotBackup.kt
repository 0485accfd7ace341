/*
 * Produces a new total backup at an LSN checkpoint by rebuilding the database in a throwaway temp
 * workspace and then backing that workspace up. The starting state comes from one of two places.
 * If the last total record is a zero empty one, everything is replayed from LSN 0 out of the redo
 * files. Otherwise a copy of the last total backup is used, plus an increment built from stored
 * backup redo, live redo files or both. OlapRecovery replays this into the temp database,
 * OlapBackup writes the result into a new Total directory, and a control file and backup record
 * are saved at the checkpoint. The temp directory is deleted in the finally block, and the new
 * backup directory is deleted on any failure.
 */
package kd.bos.olapServer2.replication

import java.io.File

import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

class OlapHotBackup(
        private val backupRecordWorkspace: BackupRecordWorkspace
){
    fun totalBackup(checkPoint:Long, redoPath:String){
        val backupPath = backupRecordWorkspace.backupPath
        var hotTotalBackupDir:File?=null
        var tempDir:File?=null
        try {
            val lastTotalPoint = backupRecordWorkspace.lastTotalBackupWithZero
            val beginPoint = lastTotalPoint?.end ?: 0L
            // The point cannot move backwards. If the last total ended at 500, a checkPoint of 400
            // fails here, while 500 returns at the next line with nothing to back up.
            require(checkPoint >= 0L && checkPoint >= beginPoint)
            //确保有增量
            if (beginPoint == checkPoint) return
            //临时工作空间从redo文件恢复数据
            tempDir = ITempFolder.createTempDirectory("OlapHotBackup_TotalBackup")
            val tempDirDatabasePath = Paths.get(tempDir.path,"tmpDatabase").toString()
            FileTools.autoMakeDir(tempDirDatabasePath)
            var tmpOlapWorkspace: ReplicationWorkspace?=null
            try {
                //临时工作空间
                tmpOlapWorkspace = ReplicationWorkspace.createNoneWorkspace(tempDirDatabasePath)
                // A null last total record counts as not zero, so it reaches the else branch and
                // fails there with OlapBackupException_1.
                val lastTotalPointIsZeroBackup = if (lastTotalPoint==null) false else backupRecordWorkspace.isZeroEmptyTotalRecord(lastTotalPoint)
                if (lastTotalPointIsZeroBackup) {
                    //直接构建临时工作区
                    buildIncrementFilesFromRedo(tempDir,checkPoint,redoPath)
                }
                else {
                    //从上次备份开始，生成完整的增量备份
                    if (lastTotalPoint==null)throw Res.getRuntimeException(Res.OlapBackupException_1,backupPath)
                    buildHotBackup(tempDir, backupPath, lastTotalPoint, beginPoint, checkPoint, redoPath)
                }
                //恢复备份点
                OlapRecovery(tmpOlapWorkspace,tempDir.path).recoveryAndReplay()
                hotTotalBackupDir = backupRecordWorkspace.getBackupDir(BackupType.Total)
                FileTools.autoMakeDir(hotTotalBackupDir.path)
                //备份完成
                OlapBackup.backup(tmpOlapWorkspace.olapWorkspace, hotTotalBackupDir.path)
                //记录下当前点的状态记录文件
                val controlFile = OlapControlFile(ControlConfig(checkPoint, checkPoint, checkPoint), ControlHead())
                controlFile.save(hotTotalBackupDir.path)
                // The record is written only after the backup and control file succeed, so a
                // failure never leaves a record pointing at a directory the catch block deletes.
                backupRecordWorkspace.writeBackupRecord(hotTotalBackupDir.name, checkPoint, checkPoint, checkPoint)
            }finally {
                tmpOlapWorkspace?.close()
                //关闭临时工作空间
                if (tmpOlapWorkspace!=null) tmpOlapWorkspace.olapWorkspace.close()
            }
        }
        catch (ex:Exception){
            //任何异常删除可能创建的备份目录
            if (hotTotalBackupDir!=null) FileTools.deleteDir(hotTotalBackupDir)
            // Rethrown after cleanup so the caller still sees the original failure.
            throw ex
        }
        finally {
            //删除临时工作区
            if (tempDir!=null) FileTools.deleteDir(tempDir)
        }

    }

    /**
     * 从redo文件点构建增量备份文件
     */
    private fun buildIncrementFilesFromRedo(tempDir: File, checkPoint: Long, redoPath: String) {
        //从redo点进行恢复
        val zeroRedoFile = Paths.toFile(redoPath, LSNUtil.getFileName(0))
        // Without a non-empty redo file for LSN 0, history cannot be replayed from zero, so it
        // fails instead of producing a partial backup.
        if (zeroRedoFile.exists() && zeroRedoFile.length() > 0) {
            val tmpBackupRecord = BackupRecordWorkspace.create(tempDir.toString())
            //从redo文件中完整的恢复数据
            OlapBackup.buildIncrementFiles(tmpBackupRecord, 0L, checkPoint, checkPoint, redoPath)
        }
        else throw RuntimeException("hot totalBackup error,not find zero redo file and zero lsn.control file")
    }

    /**
     * 构建增量备份点
     */
    private fun buildHotBackup(tempDir: File, backupPath: String, lastTotalPoint:BackupRecord, beginPoint:Long, checkPoint:Long, redoPath:String) {
        // Only a total record (start == end) can be the base that increments are replayed onto.
        require(lastTotalPoint.start == lastTotalPoint.end){"error,buildHotBackup must total backup record."}
        val lastTotalBackup = Paths.get(backupPath, lastTotalPoint.name).toString()
        val files = Paths.toFile(lastTotalBackup).listFiles()
        require(files != null && files.isNotEmpty()) { "error,total backup directory files is empty." }
        // The copy keeps the original directory name under tempDir, and the record written below
        // registers it in the temp record workspace at beginPoint as its total base.
        val targetTotalBackupPath = Paths.get(tempDir.path, lastTotalPoint.name).toString()
        FileTools.autoMakeDir(targetTotalBackupPath)
        //复制文件
        val tmpBackupRecord = BackupRecordWorkspace.create(tempDir.toString())
        for (file in files) {
            val sourceFile = Paths.get(lastTotalBackup, file.name)
            val targetFile = Paths.get(targetTotalBackupPath, file.name)
            java.nio.file.Files.copy(sourceFile, targetFile)
        }
        tmpBackupRecord.writeBackupRecord(lastTotalPoint.name, beginPoint, beginPoint, beginPoint)
        //备份记录中必须存在最后一个备份点
        val lastRecord = backupRecordWorkspace.lastPoint
        require(lastRecord != null){"buildHotBackup error"}
        // lastRecord是完整备份，直接用redo进行增量备份生成恢复点
        if (lastRecord.start == lastRecord.end) {
            OlapBackup.buildIncrementFiles(tmpBackupRecord, beginPoint, checkPoint, checkPoint, redoPath)
        } else {
            //生成系统需要的增量文件
            preIncrementFromBackupDir(tmpBackupRecord, lastRecord, beginPoint, checkPoint, redoPath)
        }
    }

    private fun preIncrementFromBackupDir(tmpBackupRecord: BackupRecordWorkspace, lastRecord: BackupRecord, beginPoint: Long, checkPoint: Long, redoPath: String) {
        var incrementBackupDir:File?=null
        try{
            incrementBackupDir = tmpBackupRecord.getBackupDir(BackupType.Increment)
            val incrementBackupPath = incrementBackupDir.path
            FileTools.autoMakeDir(incrementBackupPath)
            // Example with beginPoint 100 and lastRecord.end 500: checkPoint 400 takes 100..400
            // from stored backups only, while checkPoint 800 takes 100..500 from backups and
            // 500..800 from live redo files plus their recovery files.
            if (checkPoint <= lastRecord.end) {
                //回退
                copyRedoFromBackupDir(this.backupRecordWorkspace, beginPoint, checkPoint, incrementBackupPath, tmpBackupRecord.backupPath)
            } else {
                // 检查点超出最后的备份点，其余部分从redo文件复制
                copyRedoFromBackupDir(this.backupRecordWorkspace, beginPoint, lastRecord.end, incrementBackupPath, tmpBackupRecord.backupPath)
                copyRedo(redoPath, lastRecord.end, checkPoint, incrementBackupPath)
                BackupRecordWorkspace.copyRecoveryFiles(redoPath, lastRecord.end, checkPoint, tmpBackupRecord.backupPath)
            }
            // Recorded as an increment from beginPoint to checkPoint so recovery chains it after
            // the copied total.
            tmpBackupRecord.writeBackupRecord(incrementBackupDir.name, beginPoint, checkPoint, checkPoint)
        }
        catch (ex:Exception){
            //任何异常删除可能创建的备份目录
            if (incrementBackupDir!=null) FileTools.deleteDir(incrementBackupDir)
            // Only this increment directory is removed here; totalBackup deletes the whole temp
            // directory afterwards.
            throw ex
        }
    }

    /**
     * Reads from the real backup workspace, putting redo files into incrementPath and recovery
     * files into the temp workspace's root backupPath.
     */
    private fun copyRedoFromBackupDir(backupRecordWorkspace: BackupRecordWorkspace, startLsn: Long, endLsn: Long, incrementPath: String, backupPath: String) {
        //复制redo文件到增量备份
        backupRecordWorkspace.copyRedo(startLsn, endLsn, incrementPath)
        //复制点lsn rsn control文件
        BackupRecordWorkspace.copyRecoveryFiles(backupRecordWorkspace.backupPath, startLsn, endLsn, backupPath)
    }

    private fun copyRedo(sourcePath: String, startLsn: Long, endLsn: Long, targetPath: String){
        require(endLsn > startLsn) { "endLsn must more than startLsn" }
        var copyCount = 0
        // Steps with nextFileLSN from LSNUtil.fileLSN(startLsn) through LSNUtil.fileLSN(endLsn)
        // inclusive, copying whole redo files.
        val beginFile = LSNUtil.fileLSN(startLsn)
        val endFile = LSNUtil.fileLSN(endLsn)
        var cur = beginFile
        while (cur <= endFile) {
            //校验下一个文件的redo文件
            var curName = LSNUtil.getFileName(cur)
            //如果redo文件不存在
            val source = Paths.get(sourcePath, curName)
            // A gap in the redo chain fails with BackupUtilExcetion_4 naming the missing file.
            if (!Paths.toFile(source.toAbsolutePath().toString()).exists()) throw Res.getRuntimeException(Res.BackupUtilExcetion_4,curName)
            val target = Paths.get(targetPath, curName)
            // REPLACE_EXISTING allows overwriting a file of the same name already placed in the
            // increment directory, such as one copied by copyRedoFromBackupDir at the range
            // boundary.
            java.nio.file.Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            copyCount++
            cur = LSNUtil.nextFileLSN(cur)
        }
        if (copyCount <= 0) throw IllegalArgumentException("copy $sourcePath lsn[startLsn,endLsn] redo error")
    }
}
