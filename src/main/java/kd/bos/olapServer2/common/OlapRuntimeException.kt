/*
 * Unchecked base exception adding an optional code string beside message and cause.
 */
package kd.bos.olapServer2.common

open class OlapRuntimeException(message: String?, val code: String? = null, cause: Throwable? = null) :
    RuntimeException(message, cause)
