package kd.bos.olapServer2.common

import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

val availableProcessors: Int = Runtime.getRuntime().availableProcessors()

/**
 * A pool whose tasks run in children of [context]. A failing task cancels the context's
 * cancellable, so queued tasks stop; close() waits for all tasks and rethrows the first failure.
 */
class DefaultThreadPoolExecutor(name: String, private val context: OlapContext) : Closeable {
    private val pool = ThreadPoolExecutor(availableProcessors, availableProcessors, 0, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(), DefaultThreadFactory("$name-"))
    private val futures = ArrayList<Future<*>>()

    fun submit(task: () -> Unit) {
        val future = pool.submit {
            OlapContext.newContext(context, {
                CancellableToken.continueToken.canContinue()
                task()
            }, catchAction = { OlapContext.tryGetContext(ICancellable::class.java)?.cancel(it) })
        }
        synchronized(futures) { futures.add(future) }
    }

    override fun close() {
        var first: Throwable? = null
        try {
            for (future in synchronized(futures) { futures.toList() }) {
                try {
                    future.get()
                } catch (e: ExecutionException) {
                    val cause = e.cause ?: e
                    // A task stopped by the cancellation is not the failure that caused it.
                    if (first == null || first is CancellationException && cause !is CancellationException) first = cause
                }
            }
        } finally {
            pool.shutdown()
        }
        first?.let { throw it }
    }
}
