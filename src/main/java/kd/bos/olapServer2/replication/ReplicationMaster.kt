/*
 * Runs the master side of redo-log replication. The constructor reads the control file to seed the
 * shared LSN context. It also builds an optional RTT statistics queue, a sender to slaves when the
 * bind port is valid, and a redo buffer. For each page, the buffer's callback first syncs slaves
 * and then writes the page to disk. start() must run before pages flow, because it creates the
 * segment file, replays redo, rolls back unfinished transactions and switches the status to
 * Master. close() flushes everything and resets the control file. The backup and cleaning methods
 * read their LSN bounds from the same context.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.server.RedoFileCleaner
import kd.bos.olapServer2.transactions.MasterTransactionContext
import kd.bos.olapServer2.transactions.OlapRollbackExecutor
import kd.bos.olapServer2.transactions.TidReplayer

/**
 * Redo日志复制, Master端
 */
class ReplicationMaster(val rootPath: String, val conf: ReplicationConf, private val context: ReplicationContext) : IReplicationMaster {

    /**
     * Resolved lazily from the workspace, so it is not touched until first use.
     */
    private val logger:OlapLogger by lazy{
        context.workspace.logger
    }
    val status: ReplicationStatus get() {
        return context.workspace.status
    }
    internal val transactionContext = MasterTransactionContext(this)
    private val controlConfig: ControlConfig

    //当前延迟时间统计队列
    private val ackTimeStat: TimeStatQueue?
    private val redoSender: RedoSender?
    private var file: WritedRedoFile? = null

    /**
     * Shared mutable LSN state: the buffer and this class advance currentPage, nextWritePage and
     * flushLSN, and the sender updates lastACKLSN.
     */
    val currentLSNContext: MasterLSNContext
    private val redoBuffer: RedoBuffer

    init {
        //读取控制文件
        val fileControl = OlapControlFile.readControlConfig(this.rootPath)
        this.controlConfig = fileControl.controlConfig
        // Seeded from the control file's recoveryEndLSN and checkPointLSN.
        this.currentLSNContext = MasterLSNContext(this.controlConfig.recoveryEndLSN, this.controlConfig.checkPointLSN)
        //统计消息延迟时间
        this.ackTimeStat = if (conf._node.enableStat) TimeStatQueue(this.currentLSNContext.currentPage) else null
        //向slave同步redo日志的发送器, 端口有效时才创建
        this.redoSender = if (conf._master.bindPort > 0 && conf._master.bindPort <= 65535) {
            // Created only for ports 1..65535; a port of 0 or less disables slave replication
            // entirely.
            RedoSender(conf, this.currentLSNContext, context, this.ackTimeStat)
        } else {null}

        //每页redo: 同步slave并写盘
        val writedRedoAndSyncSlave = { page: RedoPage ->
            //1.先向所有slave进行同步发送, 无slave时视为全部已确认
            if (null == this.redoSender) {
                // With no sender, MAX_VALUE makes every syncPoint count as acknowledged, so
                // syncSlaves returns at once and getDisplayInfo reports -1.
                this.currentLSNContext.lastACKLSN = Long.MAX_VALUE
            }else{
                this.redoSender.sync(page)
            }
            //2.写Redo日志段文件(按页)
            if(conf._master.enableWriteDisk){
                // file is assigned in start(), so with disk writing enabled a page reaching this
                // callback before start() throws.
                file!!.writePage(page)
                // 推进下一写盘页
                this.currentLSNContext.nextWritePage = LSNUtil.nextPageLSN(this.currentLSNContext.nextWritePage)
            }

        }
        // The buffer calls the callback once per completed page.
        this.redoBuffer = RedoBuffer(this.currentLSNContext, writedRedoAndSyncSlave);
    }

    override fun forceMerge(buffer: ByteBuffer): Long {
      return this.redoBuffer.forceMerge(buffer)
    }

    /**
     * Forces the buffer to flush up to syncPoint, then polls lastACKLSN every 10 ms; a timeout
     * only logs a warning and returns normally, so callers cannot tell it from success.
     */
    override fun syncSlaves(syncPoint:Long) {
        //同步强制刷盘
        this.redoBuffer.forceSync(syncPoint)

        //等待所有slave的ack成功则退出
        var count = 0
        val maxCount = 1000//10s计时
        // After 1000 sleeps of 10 ms (about 10 s) a warning is reported once and the wait ends.
        while (this.currentLSNContext.lastACKLSN < syncPoint) {
            Thread.sleep(10L)
            if (++count > maxCount) {
                logger.warn {
                    "slave ACK返回超时,masterLSNContext.lastACKLSN=" + currentLSNContext.lastACKLSN + ", syncPoint= " + syncPoint
                }
                break
            }
        }
    }


    override fun start() {
        try {
            //实例化写日志段对象
            file = if (conf._master.enableWriteDisk) {
                WritedRedoFile(conf._node.redoPath, currentLSNContext, conf._node.redoKeepSegments)
            }else{null}
            if (controlConfig.checkPointLSN == -1L) {
                println("controlConfig.checkPointLSN -1")
            }
            //重放redo日志并得到检查点
            this.currentLSNContext.checkPoint =
                OlapRecovery.replayRedo(context.workspace, controlConfig, conf._node.redoPath)
            // The checkpoint comes from the redo replay, not from the control file.
            val startLsn = currentLSNContext.checkPoint
            val endLsn = currentLSNContext.currentPage
            //检查点到当前页之间的redo按TID重放, 再回滚未完成事务
            if (startLsn in 0 until endLsn) {
                // Runs only when 0 <= checkpoint < currentPage, e.g. checkpoint 0 and currentPage
                // 3; a checkpoint of -1 or one equal to currentPage skips TID replay and rollback.
                if (conf._master.enableWriteDisk) {
                    //将redo(start -> end)进行tid重放
                    val tidReplayLSN: SlaveLSNContext = SlaveLSNContext(startLsn, endLsn, -1L)
                    val tidReplayer = TidReplayer(this.context.workspace.olapWorkspace, tidReplayLSN, this.conf._node.redoPath)
                    tidReplayer.replay()
                    val executor = OlapRollbackExecutor(this.context.workspace.olapWorkspace, this)
                    // Rollback follows the TID replay so that transactions left open in the
                    // replayed range are undone.
                    executor.execute()
                }
            }
            // The status becomes Master only after recovery has succeeded.
            this.context.workspace.switchStatus(ReplicationStatus.Master)
        } catch (e: Exception) {
            logger.error(e) { "ReplicationMaster start failed." }
            this.context.workspace.switchStatus(ReplicationStatus.Unavailable)
            // 启动失败则关闭
            this.close()
            // Because of the rethrow, the sender is never started when startup fails.
            throw e
        }
        //启动redo日志同步器
        this.redoSender?.start()
    }

    /**
     * Acts only when no total backup is recorded. With cubes present, it runs a locking total
     * backup; otherwise it just writes a record with zero counts for a new total directory. Every
     * Throwable is logged and swallowed.
     */
    internal fun initLockTotalBackup() {
        try {
            val backupRecordWorkspace = this.context.workspace.backupRecordWorkspace
            val lastTotalBackup = backupRecordWorkspace.lastTotalBackupWithZero
            //无备份则重新启动全备
            if (lastTotalBackup == null) {
                val olapWorkspace = context.workspace.olapWorkspace
                //如果有数据 则进行冷备 如果没有数据只生成备份目录
                if (olapWorkspace.metadata.cubes.count > 0) {
                    val tipMsg = "server is executing initLockTotalBackup,please waiting..."
                    println(tipMsg)
                    OlapLogger.info(tipMsg)
                    val start = System.currentTimeMillis()
                    OlapBackupCommandExecutor.lockTotalBackup(context.workspace, ReplicationStatus.Master, true);
                    val spendTime = System.currentTimeMillis() - start
                    val successMsg = "server initLockTotalBackup success,spend $spendTime ms"
                    println(successMsg)
                    OlapLogger.info(successMsg)
                } else {
                    val totalDir = backupRecordWorkspace.getBackupDir(BackupType.Total)
                    val name = totalDir.name
                    backupRecordWorkspace.writeBackupRecord(name, 0, 0, 0L)
                    OlapLogger.info("initLockTotalBackup write zeroTotal:{}.", totalDir.name)
                }
            }
        } catch (ex: Throwable) {
            logger.error(ex) { "initLockTotalBackup error:" + (ex.message ?: "") }
        }
    }

    fun initTotalBackup() {
        val backup = OlapBackup(this.context.workspace.backupRecordWorkspace)
        val olapWorkspace = this.context.workspace.olapWorkspace
        // The backup is tagged with the current edit page LSN.
        val lsn = this.currentLSNContext.currentPage
        backup.initTotalBackup(olapWorkspace, lsn)
    }

    override fun totalBackup() {
        val backup = OlapBackup(this.context.workspace.backupRecordWorkspace)
        val olapWorkspace = this.context.workspace.olapWorkspace
        val lsn = this.currentLSNContext.currentPage
        backup.totalBackup(olapWorkspace, lsn)
    }

    /**
     * 热备功能
     */
    fun hotTotalBackup() {
        val hotBackup = OlapHotBackup(this.context.workspace.backupRecordWorkspace)
        // Hot backup uses redo from the checkpoint onward.
        hotBackup.totalBackup(this.currentLSNContext.checkPoint, this.conf._node.redoPath)
    }

    /**
     * 增量备份
     */
    override fun incrementBackup() {
        // Covers the range from the page after flushLSN up to the checkpoint.
        val backup = OlapBackup(this.context.workspace.backupRecordWorkspace)
        backup.incrementBackup(
            LSNUtil.nextPageLSN(this.currentLSNContext.flushLSN),
            this.currentLSNContext.checkPoint,
            this.conf._node.redoPath
        );
    }


    /**
     * Order matters: the buffer is closed first so its final pages pass through the sender and
     * file before those are closed.
     */
    override fun close() {
        //1.先关闭redo缓冲
        redoBuffer.close()
        //2.关闭redo同步发送
        redoSender?.close()
        //3.然后关闭最后一个日志段
        file?.close()
        //校验currentPageLSN == flushLSN
        val currentPageLSN = this.currentLSNContext.currentPage
        val flushLSN = LSNUtil.nextPageLSN(this.currentLSNContext.flushLSN)
        // If the last edit page was not flushed, this throws IllegalArgumentException and the
        // control file is left unchanged.
        require(currentPageLSN == flushLSN) { "error,currentPageLsn[$currentPageLSN] must equal flushLSN[$flushLSN]" }

        // All three LSN fields are set to the current page, so the next startup finds no redo to
        // replay.
        val controlConfig = ControlConfig(currentPageLSN, currentPageLSN, currentPageLSN)
        //重置控制文件
        OlapControlFile(controlConfig, ControlHead()).save(this.rootPath)
    }


    //获取统计信息
    override fun getDisplayInfo(): HashMap<String, Any> {
        val editPage = this.currentLSNContext.currentPage
        // nextWritePage is the next page to write, so the page before it is the last one written.
        val writedLsn = LSNUtil.prePageLSN(this.currentLSNContext.nextWritePage)
        val lastAck = this.currentLSNContext.lastACKLSN
        // MAX_VALUE only marks the no-sender case, so it is shown as -1.
        val ackedLsn = if (lastAck == Long.MAX_VALUE) -1L else lastAck
        val timeStat = this.ackTimeStat?.getTimeStat()


        return hashMapOf(
            "editPage" to Pair("当前编辑页LSN", editPage),
            "writedLsn" to Pair("已写盘页LSN",writedLsn),
            "ackedLsn" to Pair("Slave已确认接收LSN", ackedLsn),
            "slaveNum" to Pair("已接入Slave结点", redoSender?.readySlaves ?: ArrayList<Pair<String,Long>>()),
            "timeStat" to Pair("RTT传输延迟跟踪曲线", timeStat)
        )
    }

    /**
     * The cleaner receives an incremental backup as a hook to run before deleting segments and
     * cleans relative to nextWritePage.
     */
    override fun cleanRedoFiles(): ArrayList<String> {
        //清理前先做增量备份
        val before = {
            this.incrementBackup()
            OlapLogger.info("before cleanRedoFiles masterNode[{}] incrementBackup success",this.status.name)
        }
        //清理Redo文件
        val cleaner = RedoFileCleaner(this.conf._node.redoPath,this.conf._node.redoKeepSegments,before)
        val pageLsn = this.currentLSNContext.nextWritePage
        return cleaner.clean(pageLsn)
    }


}
