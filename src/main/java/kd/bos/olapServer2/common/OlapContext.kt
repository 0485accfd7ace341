package kd.bos.olapServer2.common

import java.util.concurrent.ConcurrentHashMap

/**
 * Per-thread context: values keyed by class, looked up through the parent chain.
 * A thread that never entered a context sees the shared root.
 */
class OlapContext private constructor(private val parent: OlapContext?) {
    private val values = ConcurrentHashMap<Class<*>, Any>()

    internal fun <T : Any> set(cls: Class<T>, value: T) {
        values[cls] = value
    }

    private fun <T> find(cls: Class<T>): T? {
        var c: OlapContext? = this
        while (c != null) {
            c.values[cls]?.let { return cls.cast(it) }
            c = c.parent
        }
        return null
    }

    companion object {
        private val root = OlapContext(null)
        private val local = ThreadLocal<OlapContext>()

        val currentContext: OlapContext
            get() = local.get() ?: root

        /**
         * Runs [action] on this thread in a new child of [parent]. On failure [catchAction] runs
         * (still inside the child) and the failure is rethrown. The previous context is restored.
         */
        fun <T> newContext(parent: OlapContext, action: () -> T, catchAction: (Throwable) -> Unit = {}): T {
            val old = local.get()
            local.set(OlapContext(parent))
            try {
                return action()
            } catch (e: Throwable) {
                catchAction(e)
                throw e
            } finally {
                if (old == null) local.remove() else local.set(old)
            }
        }

        fun <T> tryGetContext(cls: Class<T>): T? = currentContext.find(cls)
    }
}
