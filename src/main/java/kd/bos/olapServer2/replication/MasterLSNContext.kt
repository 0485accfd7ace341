package kd.bos.olapServer2.replication

/**
 * The master's redo positions, all page LSNs.
 */
class MasterLSNContext(currentPage: Long, checkPoint: Long) {
    /** The next page to hand out. */
    @Volatile
    var currentPage: Long = currentPage

    /** The last page synced. */
    @Volatile
    var flushLSN: Long = LSNUtil.prePageLSN(currentPage)

    @Volatile
    var nextWritePage: Long = currentPage

    /** The last page the slaves acknowledged. */
    @Volatile
    var lastACKLSN: Long = LSNUtil.prePageLSN(currentPage)

    /** Replay may start here: no transaction has records before it and is still open. */
    @Volatile
    var checkPoint: Long = checkPoint
}
