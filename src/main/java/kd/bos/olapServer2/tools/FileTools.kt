package kd.bos.olapServer2.tools

import kd.bos.olapServer2.common.Paths
import java.io.File

object FileTools {
    /** Creates the directory and any missing parents. */
    fun autoMakeDir(path: String) {
        Paths.toFile(path).mkdirs()
    }

    /** Deletes recursively; true when the directory is gone (also when it never existed). */
    fun deleteDir(dir: File): Boolean = dir.deleteRecursively()
}
