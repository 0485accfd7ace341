package kd.bos.olapServer2.replication

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools

/**
 * The directory of cube recovery files (`<lsn…>.backup`) under a redo directory or a backup root.
 */
object RecoveryFiles {
    private const val DIR_NAME = "RecoveryFiles"

    fun getOrCreatePath(root: String): String = Paths.get(root, DIR_NAME).toString().also { FileTools.autoMakeDir(it) }
}
