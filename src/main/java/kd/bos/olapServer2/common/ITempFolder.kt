package kd.bos.olapServer2.common

import java.io.File
import java.nio.file.Files

/** Temp files and directories in java.io.tmpdir; callers delete them. */
interface ITempFolder {
    fun createTempFile(prefix: String, suffix: String): File
    fun createTempDirectory(prefix: String): File

    companion object : ITempFolder {
        // A prefix may be a relative path; separators are not allowed in a temp file name.
        private fun clean(prefix: String) = prefix.replace('/', '_').replace('\\', '_')

        override fun createTempFile(prefix: String, suffix: String): File =
            Files.createTempFile(clean(prefix), suffix).toFile()

        override fun createTempDirectory(prefix: String): File = Files.createTempDirectory(clean(prefix)).toFile()
    }
}
