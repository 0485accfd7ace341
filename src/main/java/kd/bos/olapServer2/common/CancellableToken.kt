package kd.bos.olapServer2.common

import java.util.concurrent.CancellationException

interface ICancellable {
    fun isCancel(): Boolean
    fun cancel(ex: Throwable? = null)
}

interface IContinueToken {
    /** Throws CancellationException once the work it watches is cancelled. */
    fun canContinue()
}

object CancellableToken {
    /** A new cancellable; it also counts as cancelled once the current context's one is. */
    fun createCancellable(): ICancellable = Cancellable(OlapContext.tryGetContext(ICancellable::class.java))

    /** A token bound to this cancellable, whatever context it is later checked in. */
    fun ICancellable.toLazyToken(): IContinueToken = object : IContinueToken {
        override fun canContinue() = check(this@toLazyToken)
    }

    /** Checks the cancellable of the calling thread's context; never throws without one. */
    val continueToken: IContinueToken = object : IContinueToken {
        override fun canContinue() = check(OlapContext.tryGetContext(ICancellable::class.java))
    }

    /** Runs [action] in a child context holding a new cancellable, cancelled if [action] fails. */
    fun <T> withCancellable(action: () -> T): T {
        val cancellable = createCancellable()
        return OlapContext.newContext(OlapContext.currentContext, {
            OlapContext.currentContext.set(ICancellable::class.java, cancellable)
            action()
        }, catchAction = { cancellable.cancel(it) })
    }

    private fun check(cancellable: ICancellable?) {
        if (cancellable != null && cancellable.isCancel()) {
            throw CancellationException("cancelled").apply { (cancellable as? Cancellable)?.cause?.let { initCause(it) } }
        }
    }

    private class Cancellable(private val parent: ICancellable?) : ICancellable {
        @Volatile
        private var cancelled = false
        @Volatile
        var cause: Throwable? = null
            private set

        override fun isCancel(): Boolean = cancelled || parent?.isCancel() == true

        @Synchronized
        override fun cancel(ex: Throwable?) {
            if (!cancelled) {
                cause = ex
                cancelled = true
            }
        }
    }
}
