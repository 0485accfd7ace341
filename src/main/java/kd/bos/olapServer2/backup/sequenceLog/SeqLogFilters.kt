package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDateTime

/**
 * Chooses records; acceptEntry lets a reader skip a whole file by its id and time range.
 * Bounds are inclusive.
 */
interface ISeqLogFilter {
    fun accept(record: ISeqLogRecord): Boolean

    fun acceptEntry(start: Long, end: Long, startTime: LocalDateTime?, endTime: LocalDateTime?): Boolean = true
}

object AlwaysTrueFilter : ISeqLogFilter {
    override fun accept(record: ISeqLogRecord): Boolean = true
}

object AlwaysFalseFilter : ISeqLogFilter {
    override fun accept(record: ISeqLogRecord): Boolean = false

    override fun acceptEntry(start: Long, end: Long, startTime: LocalDateTime?, endTime: LocalDateTime?): Boolean = false
}

/**
 * Records with id >= version (the version itself included).
 */
class StartVersionFilter(private val version: Long) : ISeqLogFilter {
    override fun accept(record: ISeqLogRecord): Boolean = record.id >= version

    override fun acceptEntry(start: Long, end: Long, startTime: LocalDateTime?, endTime: LocalDateTime?): Boolean =
            end >= version
}

class EndVersionFilter(private val version: Long) : ISeqLogFilter {
    override fun accept(record: ISeqLogRecord): Boolean = record.id <= version

    override fun acceptEntry(start: Long, end: Long, startTime: LocalDateTime?, endTime: LocalDateTime?): Boolean =
            start <= version
}

class StartTimeFilter(private val time: LocalDateTime) : ISeqLogFilter {
    override fun accept(record: ISeqLogRecord): Boolean = record.time?.let { it >= time } ?: false

    override fun acceptEntry(start: Long, end: Long, startTime: LocalDateTime?, endTime: LocalDateTime?): Boolean =
            endTime == null || endTime >= time
}

class EndTimeFilter(private val time: LocalDateTime) : ISeqLogFilter {
    override fun accept(record: ISeqLogRecord): Boolean = record.time?.let { it <= time } ?: false

    override fun acceptEntry(start: Long, end: Long, startTime: LocalDateTime?, endTime: LocalDateTime?): Boolean =
            startTime == null || startTime <= time
}

/**
 * Records whose id is one of ids.
 */
class MoreVersionFilter(ids: Array<Long>) : ISeqLogFilter {
    private val _ids = ids.toHashSet()

    override fun accept(record: ISeqLogRecord): Boolean = record.id in _ids

    override fun acceptEntry(start: Long, end: Long, startTime: LocalDateTime?, endTime: LocalDateTime?): Boolean =
            _ids.any { it in start..end }
}

/**
 * Both filters; a null first filter gives the second.
 */
fun and(a: ISeqLogFilter?, b: ISeqLogFilter): ISeqLogFilter {
    if (a == null) {
        return b
    }
    return object : ISeqLogFilter {
        override fun accept(record: ISeqLogRecord): Boolean = a.accept(record) && b.accept(record)

        override fun acceptEntry(start: Long, end: Long, startTime: LocalDateTime?, endTime: LocalDateTime?): Boolean =
                a.acceptEntry(start, end, startTime, endTime) && b.acceptEntry(start, end, startTime, endTime)
    }
}
