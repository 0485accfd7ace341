package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * File names: <prefix>_<start id>_<end id>_<start time>_<end time><suffix>, times as yyyyMMddHHmmssSSS.
 * logSuffix marks plain files (no head), v2Suffix files whose first line is v2Head, zipSuffix the
 * compressed groups of files.
 */
abstract class SeqLogNameStrategy(val prefix: String,
                                  val logSuffix: String,
                                  val zipSuffix: String,
                                  val v2Suffix: String,
                                  val v2Head: String) {
    companion object {
        private val timeFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")

        /**
         * True when the file's end time is on a day before endTimeBefore; false for a name that is not the prefix's.
         */
        fun getRemoveFileFlag(fileName: String, prefix: String, endTimeBefore: LocalDate): Boolean {
            val name = parse(fileName, prefix) ?: return false
            return name.endTime.toLocalDate().isBefore(endTimeBefore)
        }

        internal fun now(): LocalDateTime = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS)

        internal fun parse(fileName: String, prefix: String): SeqLogName? {
            if (!fileName.startsWith(prefix + "_")) {
                return null
            }
            val rest = fileName.substring(prefix.length + 1)
            val dot = rest.indexOf('.')
            val parts = (if (dot < 0) rest else rest.substring(0, dot)).split('_')
            if (dot < 0 || parts.size != 4) {
                return null
            }
            return runCatching {
                SeqLogName(parts[0].toLong(), parts[1].toLong(), LocalDateTime.parse(parts[2], timeFormat),
                        LocalDateTime.parse(parts[3], timeFormat), rest.substring(dot))
            }.getOrNull()
        }
    }

    fun getZipFileName(start: Long, end: Long, startTime: LocalDateTime, endTime: LocalDateTime): String =
            getFileName(start, end, startTime, endTime, zipSuffix)

    /**
     * A new V2 file, stamped with the current time.
     */
    fun getNewFileName(start: Long, end: Long): String = now().let { getFileName(start, end, it, it, v2Suffix) }

    internal fun getFileName(start: Long, end: Long, startTime: LocalDateTime, endTime: LocalDateTime, suffix: String) =
            "${prefix}_${start}_${end}_${timeFormat.format(startTime)}_${timeFormat.format(endTime)}$suffix"
}

internal class SeqLogName(val start: Long, val end: Long, val startTime: LocalDateTime, val endTime: LocalDateTime,
                          val suffix: String)

class TimeSeqLogNameStrategy(prefix: String, logSuffix: String, zipSuffix: String, v2Suffix: String, v2Head: String)
    : SeqLogNameStrategy(prefix, logSuffix, zipSuffix, v2Suffix, v2Head)

class DefaultSeqLogNameStrategy(prefix: String, logSuffix: String, zipSuffix: String, v2Suffix: String, v2Head: String)
    : SeqLogNameStrategy(prefix, logSuffix, zipSuffix, v2Suffix, v2Head)
