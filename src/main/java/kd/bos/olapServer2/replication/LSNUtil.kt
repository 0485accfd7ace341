package kd.bos.olapServer2.replication

/**
 * LSN arithmetic. An LSN is a byte offset in the redo stream; redo is written in pages of [PAGE_SIZE] bytes and kept
 * in segment files of [FILE_SIZE] bytes named after the LSN of their first byte.
 */
object LSNUtil {
    const val PAGE_SIZE = 8192L
    const val FILE_SIZE = 8 * PAGE_SIZE

    fun nextPageLSN(lsn: Long): Long = lsn + PAGE_SIZE

    fun prePageLSN(lsn: Long): Long = lsn - PAGE_SIZE

    fun fileLSN(lsn: Long): Long = lsn - lsn % FILE_SIZE

    fun nextFileLSN(lsn: Long): Long = fileLSN(lsn) + FILE_SIZE

    /**
     * The segment [n] segments before the one holding [lsn], or -1 when there is none.
     */
    fun prevNFileLSN(lsn: Long, n: Long): Long = (fileLSN(lsn) - n * FILE_SIZE).let { if (it < 0) -1L else it }

    /**
     * Fixed width, so names compare as strings in LSN order.
     */
    fun getFileName(lsn: Long): String = String.format("%020d.redo", fileLSN(lsn))

    /**
     * Recovery files are named `<lsn>` or `<lsn>_<anything>`.
     */
    fun getLsnByBackupFileName(nameWithoutExt: String): Long = nameWithoutExt.substringBefore('_').toLong()
}
