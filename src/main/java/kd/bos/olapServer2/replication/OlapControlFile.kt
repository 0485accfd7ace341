/*
 * Persists the redo recovery window and checkpoint as a small binary control file. save writes a
 * magic and version head, then three longs; readControlConfig reads them back in the same order
 * and returns zeros when the file is absent.
 */
package kd.bos.olapServer2.replication

import java.io.DataInputStream
import java.io.DataOutputStream
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.common.safeOutputStream

/**
 * `[recoveryStartLSN, recoveryEndLSN)` is the redo to replay at the next start; [checkPointLSN] the last checkpoint.
 */
data class ControlConfig(val recoveryStartLSN: Long, val recoveryEndLSN: Long, val checkPointLSN: Long)

/**
 * Defaults stamp the current format; readControlConfig passes whatever it reads into these fields.
 */
class ControlHead(val magic: Int = MAGIC, val version: Int = VERSION) {
    companion object {
        const val MAGIC = 0x4F4C4350
        const val VERSION = 1
    }
}

/**
 * The control file `lsn.control` of a workspace root or a total-backup directory; a missing file reads (0,0,0).
 */
class OlapControlFile(val controlConfig: ControlConfig, val head: ControlHead) {

    fun save(dirPath: String) {
        // The field order must match readControlConfig: two ints, then the start, end and
        // checkpoint longs, 32 bytes in all.
        DataOutputStream(Paths.toFile(dirPath, FILE_NAME).safeOutputStream()).use {
            it.writeInt(head.magic)
            it.writeInt(head.version)
            it.writeLong(controlConfig.recoveryStartLSN)
            it.writeLong(controlConfig.recoveryEndLSN)
            it.writeLong(controlConfig.checkPointLSN)
        }
    }

    companion object {
        const val FILE_NAME = "lsn.control"

        fun readControlConfig(dirPath: String): OlapControlFile {
            val file = Paths.toFile(dirPath, FILE_NAME)
            if (!file.exists()) return OlapControlFile(ControlConfig(0, 0, 0), ControlHead())
            DataInputStream(file.safeInputStream().buffered()).use {
                // Kotlin evaluates arguments left to right, so the reads follow save's order:
                // magic before version, start before end before checkpoint.
                val head = ControlHead(it.readInt(), it.readInt())
                return OlapControlFile(ControlConfig(it.readLong(), it.readLong(), it.readLong()), head)
            }
        }
    }
}
