package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * One redo page of [LSNUtil.PAGE_SIZE] bytes at its LSN.
 */
class RedoPage(val lsn: Long, val buffer: ByteBuffer)
