/*
 * Builds worker threads for DefaultThreadPoolExecutor, which passes its pool name plus a dash as
 * the prefix.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Daemon threads named prefix + a running number. */
class DefaultThreadFactory(private val prefix: String) : ThreadFactory {
    /**
     * Starts at zero, so a prefix "load-" gives threads "load-1", "load-2" and so on.
     */
    private val counter = AtomicInteger()

    override fun newThread(r: Runnable): Thread =
        Thread(r, prefix + counter.incrementAndGet()).apply { isDaemon = true }
}
