package kd.bos.olapServer2.replication

/**
 * A redo range [start, end) being read; replay is done when [nextReadPage] reaches end.
 */
class SlaveLSNContext(val start: Long, val end: Long, checkPoint: Long) {
    @Volatile
    var nextReadPage: Long = start

    @Volatile
    var checkPoint: Long = checkPoint
}
