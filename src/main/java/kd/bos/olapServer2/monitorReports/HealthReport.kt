package kd.bos.olapServer2.monitorReports

enum class HealthReportLevel { Warning, Error }

/** [target] is the cube or object the report concerns; null means the whole server. */
class HealthReport(
    val id: String,
    val target: String?,
    val message: String,
    val level: HealthReportLevel,
    val privilege: Int
)
