/*
 * Unchecked exception whose message may be null and which takes no cause.
 */
package kd.bos.olapServer2.common

class NotSupportedException(message: String? = null) : RuntimeException(message)
