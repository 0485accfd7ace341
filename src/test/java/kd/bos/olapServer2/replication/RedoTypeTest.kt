/*
 * Checks that every RedoType decodes back from its own code through byteToRedoType, and that code
 * 0 throws NotSupportedException.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.common.NotSupportedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class RedoTypeTest {
    @Test
    fun codesDecodeAndUnknownIsRefused() {
        RedoType.entries.forEach { assertEquals(it, RedoType.byteToRedoType(it.code.toInt())) }
        assertThrows(NotSupportedException::class.java) { RedoType.byteToRedoType(0) }
    }
}
