package kd.bos.olapServer2.replication

/**
 * The latest acknowledgement times: (page LSN, round trip in microseconds), pages from startLsn on.
 */
class TimeStatQueue(private val startLsn: Long) {
    private val samples = ArrayDeque<Pair<Long, Long>>()

    @Synchronized
    fun add(lsn: Long, micros: Long) {
        if (lsn < startLsn) return
        samples.addLast(lsn to micros)
        if (samples.size > MAX_SAMPLES) samples.removeFirst()
    }

    @Synchronized
    fun getTimeStat(): Any? = samples.toList()

    companion object {
        private const val MAX_SAMPLES = 100
    }
}
