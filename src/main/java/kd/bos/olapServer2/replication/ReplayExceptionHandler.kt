/*
 * Handles an uncaught failure in a replay coroutine. It logs the failure, cancels the
 * coordinator's scope, clears its context map, closes its record iterator and sets its error flag.
 */
package kd.bos.olapServer2.replication

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancel

class ReplayExceptionHandler(key: CoroutineContext.Key<*>, private val coordinator: ReplayCoordinator) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val logger = coordinator.logger
        val message = "重做协程 异常退出。"

        logger?.error(exception) { message }

        coordinator.scope.cancel()

        coordinator.contextMap.clear()

        coordinator.recordItr.close()

        coordinator._isError = true
    }
}
