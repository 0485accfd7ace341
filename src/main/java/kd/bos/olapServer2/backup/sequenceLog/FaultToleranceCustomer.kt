package kd.bos.olapServer2.backup.sequenceLog

import java.util.TreeMap

/**
 * Hands records to consumer in id order, starting at firstId. Records that arrive ahead of a gap wait;
 * when more than size are waiting, the gap is given up and the lowest waiting id goes on. Ids below
 * the next expected one (duplicates, late records) are dropped.
 */
class FaultToleranceCustomer<T>(private val size: Int, firstId: Long, private val consumer: (Long, T) -> Unit) {
    private var _next = firstId
    private val _waiting = TreeMap<Long, T>()

    @Synchronized
    fun deal(id: Long, data: T) {
        if (id < _next) {
            return
        }
        _waiting[id] = data
        while (_waiting.isNotEmpty() && (_waiting.firstKey() == _next || _waiting.size > size)) {
            consumeFirst()
        }
    }

    /**
     * Hands on everything waiting, gaps included.
     */
    @Synchronized
    fun flush() {
        while (_waiting.isNotEmpty()) {
            consumeFirst()
        }
    }

    private fun consumeFirst() {
        val first = _waiting.pollFirstEntry()
        _next = first.key + 1
        consumer(first.key, first.value)
    }
}
