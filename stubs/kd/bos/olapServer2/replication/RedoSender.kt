// A plain stand-in for the link to slave nodes (another program, not in this project): no slave ever
// attaches, so each page counts as acknowledged at once (lastACKLSN = page lsn) and feeds TimeStatQueue.
package kd.bos.olapServer2.replication

class RedoSender(conf: ReplicationConf, private val lsnContext: MasterLSNContext, context: ReplicationContext, private val ackTimeStat: TimeStatQueue?) {
    /** (slave, acknowledged LSN) of each attached slave: none. */
    val readySlaves: List<Pair<String, Long>> = emptyList()

    fun start() {}

    fun sync(page: RedoPage) {
        val sent = System.nanoTime()
        lsnContext.lastACKLSN = page.lsn
        ackTimeStat?.add(page.lsn, (System.nanoTime() - sent) / 1000)
    }

    fun close() {}
}
