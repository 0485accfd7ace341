package kd.bos.olapServer2.common

import org.slf4j.LoggerFactory

/** Failures of background work that no caller waits for. */
object UnhandledExceptionEventArgs {
    private val logger = LoggerFactory.getLogger(UnhandledExceptionEventArgs::class.java)

    fun onError(sender: Any?, exception: Throwable, source: String) {
        logger.error("Unhandled exception in $source (${sender?.javaClass?.name})", exception)
    }
}
