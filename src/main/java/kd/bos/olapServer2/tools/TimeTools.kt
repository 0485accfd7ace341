package kd.bos.olapServer2.tools

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

/** The current local time as text, e.g. for report ids. */
fun getCurrentTime(): String = LocalDateTime.now().format(timeFormat)
