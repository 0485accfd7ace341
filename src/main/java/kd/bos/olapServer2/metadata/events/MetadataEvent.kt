package kd.bos.olapServer2.metadata.events

/**
 * invoke() runs the before handlers, then core, then after, each in the order added. Each handler runs
 * once: invoking again runs only the handlers added since.
 */
abstract class MetadataEvent {
    private val befores = ArrayList<() -> Unit>()
    private val cores = ArrayList<() -> Unit>()
    private val afters = ArrayList<() -> Unit>()

    @Synchronized
    fun before(handler: () -> Unit) {
        befores.add(handler)
    }

    @Synchronized
    fun core(handler: () -> Unit) {
        cores.add(handler)
    }

    @Synchronized
    fun after(handler: () -> Unit) {
        afters.add(handler)
    }

    open fun invoke() {
        val handlers = synchronized(this) {
            (befores + cores + afters).also { befores.clear(); cores.clear(); afters.clear() }
        }
        handlers.forEach { it() }
    }
}
