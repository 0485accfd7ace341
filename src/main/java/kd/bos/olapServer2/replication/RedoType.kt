/*
 * Lists the kinds of redo log record with the one-byte code each carries, and maps a code read
 * back as an Int to its kind.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.tools.Res

/**
 * redo 日志类型
 */
enum class RedoType(val code: Byte) {
    INSERT(1),
    UPDATE(2),
    METADATA(3),
    CubeRecover(4),
    TranStatus(5),
    Compensation(6);
    companion object{
        /**
         * Any value outside 1 to 6, such as 0 or 7, throws a not-supported exception.
         */
        fun byteToRedoType(value: Int): RedoType {
            return when (value) {
                1 -> INSERT
                2 -> UPDATE
                3 -> METADATA
                4 -> CubeRecover
                5 -> TranStatus
                6 -> Compensation
                else -> throw Res.getNotSupportedException(Res.redoTypeException_1,value)
            }
        }
    }
}
