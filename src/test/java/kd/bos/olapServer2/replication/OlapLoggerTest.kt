/*
 * Checks that OlapLogger turns warn and error calls into health reports on the OLAP workspace.
 * Each message is prefixed with the current replication status and ReplicationWarn or
 * ReplicationError, and the report level follows the call.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.storages.OlapWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OlapLoggerTest {
    @Test
    fun warnAndErrorBecomeHealthReports(@TempDir d: File) {
        val olap = OlapWorkspace(d.path)
        val logger = OlapLogger(olap, AtomicReference(ReplicationStatus.Master))
        logger.warn { "late" }
        logger.error { "broken" }
        assertEquals(listOf("Master-ReplicationWarn: late" to HealthReportLevel.Warning, "Master-ReplicationError: broken" to HealthReportLevel.Error),
            olap.healthReports.reports.map { it.message to it.level })
    }
}
