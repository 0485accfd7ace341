package kd.bos.olapServer2.monitorReports

/** The server's health reports in memory, by id; a report with a known id replaces the old one. */
class HealthReportCollection {
    private val map = LinkedHashMap<String, HealthReport>()

    @Synchronized
    fun commit(report: HealthReport) {
        map.remove(report.id)
        map[report.id] = report
        // Repeated warnings get new ids; keep only the newest ones.
        if (map.size > MAX_REPORTS) map.remove(map.keys.first())
    }

    val reports: List<HealthReport>
        @Synchronized get() = map.values.toList()

    companion object {
        const val MAX_REPORTS = 1000
    }
}
