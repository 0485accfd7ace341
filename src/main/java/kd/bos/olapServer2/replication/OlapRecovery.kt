/*
 * Restores an OLAP workspace from backups. A full restore rebuilds each cube listed in a backup
 * folder's metadata on a small thread pool. An incremental restore first applies the last full
 * backup record, if any, and then replays copied redo logs up to the record's checkpoint.
 * recoveryAndReplay chooses between the two from the backup record's last point and ends by saving
 * a control file. The full restore needs an empty workspace and zero recovery LSNs; its index.json
 * is published only after every cube succeeds, otherwise the restored workspace directories are
 * deleted and the metadata is reloaded.
 */
package kd.bos.olapServer2.replication

import java.io.DataInputStream
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.backup.CubeRecovery
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * Holds the replication workspace whose olapWorkspace is restored, and the folder that
 * BackupRecordWorkspace reads backup records from.
 */
class OlapRecovery(private val replicationWorkspace: ReplicationWorkspace, private val backupPath: String) {

    companion object {
        /**
         * 全量恢复
         * @param olapWorkspace 工作空间
         * @param sourceTotalBackupPath 全量备份路径
         */
        fun recovery(olapWorkspace: OlapWorkspace, sourceTotalBackupPath: String) {
            // Runs before any thread exists, so a failed precondition throws without reaching the
            // rollback or the metadata reload below.
            checkTotalRecovery(olapWorkspace, sourceTotalBackupPath)

            // 获取线程数
            val threadCount = if (availableProcessors < 4) availableProcessors else 4
            val threadPool = ThreadPoolExecutor(threadCount, threadCount, 0, TimeUnit.MILLISECONDS,
                    LinkedBlockingQueue<Runnable>(), DefaultThreadFactory("totalRecoveryThread-"))

            val futures = ArrayList<Future<Unit>>()
            // 全量备份恢复需要根据全量备份文件夹中的索引文件来
            val sourceMetadata = OlapMetadataBuilder.readFrom(sourceTotalBackupPath)
            // Captured on the calling thread because pool threads each have their own current
            // context; every task runs in a new context built from this one.
            val mainOlapContext = OlapContext.currentContext
            for (cube in sourceMetadata.cubes) {
                val cubeName = cube.name
                val backupFile = Paths.toFile(sourceTotalBackupPath, "$cubeName.backup")
                val future = threadPool.submit<Unit> {
                    // When the block throws, catchAction passes the exception to the ICancellable
                    // found in the task's context, if one is present.
                    OlapContext.newContext(mainOlapContext, {
                        CancellableToken.continueToken.canContinue()
                        if (!backupFile.exists()) {
                            throw Res.getRuntimeException(Res.OlapWorkspaceException_7, backupFile)
                        }
                        // 恢复时沿用备份中的 cubeId
                        DataInputStream(Paths.createInputStream(backupFile)).use {
                            // The backup's cube id is passed in, so the restored cube keeps that
                            // id, which the check below relies on.
                            CubeRecovery(olapWorkspace, cubeName, olapWorkspace.rootPath, it, cube.id).recovery()
                        }

                        // 恢复后的 id 与名称必须对应
                        val actualCubeName = olapWorkspace.metadata.cubes.tryGetCubeNameById(cube.id)
                        // A null name means no cube was registered under the backup's id after
                        // restoring.
                        if (actualCubeName == null) {
                            throw Res.getRuntimeException(Res.OlapWorkspaceException_8, cube.id, cube.name)
                        } else if (cubeName != actualCubeName) {
                            throw Res.getRuntimeException(Res.OlapWorkspaceException_9, cube.id, cube.name,
                                    actualCubeName)
                        }
                    }, catchAction = { ex ->
                        OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)
                    })
                }
                futures.add(future)
            }

            // Waits in submission order; the first failing cube's exception (wrapped in
            // ExecutionException) is kept for the rollback below.
            var failure: Throwable? = null
            try {
                for (future in futures) {
                    future.get()
                }
            } catch (e: Throwable) {
                failure = e
            } finally {
                // shutdown does not cancel queued tasks, so after an early failure the remaining
                // cubes may still run; the wait is bounded at 60 seconds before the rollback
                // starts deleting.
                threadPool.shutdown()
                threadPool.awaitTermination(60, TimeUnit.SECONDS)
            }
            // Called on both success and failure, so index.json handling and the metadata reload
            // happen once per restore.
            dealOlapRecoveryExceptionResource(olapWorkspace, sourceTotalBackupPath, failure)
        }

        private fun dealOlapRecoveryExceptionResource(olapWorkspace: OlapWorkspace, sourceTotalBackupPath: String, failure: Throwable?) {
            // The backup's index.json is the same metadata read above; copying it into the
            // workspace root is the last step of a successful restore.
            val fromFile = Paths.toFile(sourceTotalBackupPath, "index.json")
            val toFile = Paths.toFile(olapWorkspace.rootPath, fromFile.name)
            // Rollback rule: when a cube failed or the continue token reports cancellation, undo
            // the restore instead of publishing index.json, then rethrow the failure.
            var isCanContinue = true
            try {
                // Rethrowing inside the try routes a cube failure through the same catch as a
                // cancellation, so both set isCanContinue to false.
                if (failure != null) throw failure
                CancellableToken.continueToken.canContinue()
            }catch (e:Throwable){
                isCanContinue = false
                // The exception leaves after the finally block runs, unless the finally block
                // throws its own IllegalArgumentException, which then replaces it.
                throw e
            }finally {
                if(isCanContinue){
                    // Overwrite is enabled, so an existing index.json in the root is replaced.
                    fromFile.copyTo(toFile, true)
                } else {
                    var isDelete = true
                    // index.json is removed first, so no index is left pointing at directories
                    // that are about to be deleted.
                    if(toFile.exists()){
                        isDelete = toFile.delete()
                        if(!isDelete){
                            val msg ="olap recovery error,delete ${toFile.name} failed."
                            throw IllegalArgumentException(msg)
                        }
                    }

                    // Each loaded workspace is closed before its directory, named after its
                    // metadata name under the root, is deleted.
                    val innerWorkspaces = olapWorkspace.loadedWorkspaces
                    for (workspace in innerWorkspaces) {
                        workspace.close()
                        val delWorkspacePath = Paths.toFile(olapWorkspace.rootPath, workspace.metadata.name)
                        isDelete = FileTools.deleteDir(delWorkspacePath)
                        if(!isDelete){
                            val msg ="olap recovery error,delete directory ${delWorkspacePath.name} failed."
                            throw IllegalArgumentException(msg)
                        }
                    }
                }
                // Runs on both paths so the in-memory metadata matches the files on disk; it is
                // skipped when a deletion above throws.
                olapWorkspace.reloadOlapMetadata()
            }
        }

        private fun checkTotalRecovery(olapWorkspace: OlapWorkspace, totalBackupPath: String) {
            // A full restore only writes into a workspace that has no cubes.
            if (olapWorkspace.metadata.cubes.count != 0) {
                throw Res.getRuntimeException(Res.OlapWorkspaceException_2)
            }
            if (!Paths.toFile(totalBackupPath).exists()) {
                throw Res.getRuntimeException(Res.OlapWorkspaceException_5, totalBackupPath)
            }

            val controlConfig = OlapControlFile.readControlConfig(olapWorkspace.rootPath).controlConfig
            // Any nonzero recovery LSN in the control file makes the restore refuse to start.
            if (controlConfig.recoveryStartLSN != 0L || controlConfig.recoveryEndLSN != 0L) {
                throw Res.getRuntimeException(Res.OlapWorkspaceException_6, olapWorkspace.rootPath,
                        controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN)
            }
        }

        /**
         * 通过 controlFile,重放redo
         * @param workspace
         * @param controlConfig 控制文件配置
         * @param isIncrement 是否是增量恢复,默认：false
         */
        fun replayRedo(workspace: ReplicationWorkspace, controlConfig: ControlConfig,  redoPath: String, isIncrement:Boolean = false): Long {
            // 需要回放的日志
            val slaveContext = SlaveLSNContext(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN,
                    controlConfig.checkPointLSN)
            // Equal start and end LSNs mean nothing is to be replayed, so the context's checkpoint
            // is returned without starting a coordinator.
            if (controlConfig.recoveryStartLSN == controlConfig.recoveryEndLSN) {
                return slaveContext.checkPoint
            }

            val coordinator = ReplayCoordinator(workspace.olapWorkspace, slaveContext, redoPath, logger = workspace.logger, isIncrement = isIncrement)
            coordinator.start()
            // 主线程等待所有重放完成
            while (true) {
                if (coordinator.isError()) {
                    // close releases the reader and replayers, then throws this same error
                    coordinator.close()
                    throw Res.getRuntimeException(Res.ReplicationManagerException_1)
                }
                // Polls every 10 ms and stops only when the next read page equals the end LSN
                // exactly.
                if (slaveContext.nextReadPage == controlConfig.recoveryEndLSN) {
                    coordinator.close()
                    return slaveContext.checkPoint
                }
                Thread.sleep(10)
            }
        }
    }


    /**
     *  单机恢复+增量恢复
     */
    fun recoveryAndReplay() {
        val olapWorkspace = replicationWorkspace.olapWorkspace
        val backupRecordWorkspace = BackupRecordWorkspace.create(backupPath)

        // A null last point means the backup folder has no usable record, which throws at the else
        // branch.
        val record = backupRecordWorkspace.lastPoint
        if(record != null){
            // 日志回查点
            val redoCheckpointPoint:Long
            // Equal start and end mark a full backup point, and that LSN becomes the redo
            // checkpoint.
            if(record.start == record.end){ // 全备恢复点
                val checkpointPoint = record.end
                require(checkpointPoint >= 0)
                redoCheckpointPoint = checkpointPoint
                recovery(olapWorkspace, Paths.get(backupRecordWorkspace.backupPath, record.name).toString())
            } else { // 增备恢复点

                // A checkpoint of -1 means none was recorded, so the end is used: start 100, end
                // 250 and checkpoint -1 give 250.
                val checkPoint = if(record.checkPoint == -1L) record.end else record.checkPoint
                require(checkPoint > 0)
                redoCheckpointPoint = checkPoint

                val totalRecord = backupRecordWorkspace.lastTotalBackup
                // The full backup is restored first and replay starts at its LSN; without one,
                // replay starts at 0 on the workspace as it stands.
                val replayStartPoint = if(totalRecord != null) {
                    recovery(olapWorkspace, Paths.get(backupRecordWorkspace.backupPath, totalRecord.name).toString())
                    require(totalRecord.start == totalRecord.end)
                    totalRecord.start
                }else {
                    0L
                }
                incrementRecovery(backupRecordWorkspace, replayStartPoint, checkPoint)
            }
            // Start, end and checkpoint all get the same LSN, so replayRedo with this config
            // returns at once because start equals end.
            saveControlFile(olapWorkspace.rootPath, redoCheckpointPoint, redoCheckpointPoint)

        } else {
            throw Res.getRuntimeException(Res.OlapRecoveryException_2, backupRecordWorkspace.backupPath)
        }

    }

    /**
     * completeLsn fills both of the first two ControlConfig fields.
     */
    private fun saveControlFile(path:String , completeLsn:Long, checkPointLsn:Long) {
        OlapControlFile(ControlConfig(completeLsn, completeLsn, checkPointLsn), ControlHead()).save(path)
    }

    /**
     * 增量恢复
     * @param backupRecordWorkspace
     * @param replayStart
     * @param replayEnd 增量备份恢复点
     */
    private fun incrementRecovery(backupRecordWorkspace: BackupRecordWorkspace,replayStart:Long, replayEnd:Long) {
        // Both bounds are checked: start 0 with end 0, or start 300 with end 250, throws.
        if (replayEnd > replayStart && replayEnd > 0) {
            // 复制redo 日志文件至临时文件夹
            val tmpRedoDir = ITempFolder.createTempDirectory("incrementRecovery")
            try {
                backupRecordWorkspace.copyRedo(replayStart, replayEnd, tmpRedoDir.path)
                //复制计用到的立方体恢复文件到临时文件夹
                backupRecordWorkspace.copyRecoveryFilesFromBackup(replayStart, replayEnd, tmpRedoDir.path)
                // Calls the overload that takes the temporary folder as the redo path.
                incrementRecovery(tmpRedoDir.path, replayStart, replayEnd)
            } finally {
                FileTools.deleteDir(tmpRedoDir)
            }
        } else {
            throw Res.getIllegalArgumentException(Res.OlapRecoveryException_3, replayStart, replayEnd)
        }
    }

    /**
     * 增量恢复逻辑
     *
     */
    private fun incrementRecovery(redoPath:String, replayStart:Long,replayEnd:Long){
        if(replayStart < replayEnd ){
            // A checkpoint of -1 is passed, and the checkpoint returned by replayRedo is not used
            // here.
            val replayControl = ControlConfig(replayStart, replayEnd, -1)
            replayRedo(replicationWorkspace, replayControl, redoPath,true)
        } else {
            throw Res.getIllegalArgumentException(Res.OlapRecoveryException_3, replayStart,replayEnd)
        }
    }
}
