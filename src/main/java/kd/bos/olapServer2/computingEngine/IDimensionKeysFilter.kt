package kd.bos.olapServer2.computingEngine

interface IDimensionKeysFilter {
    fun match(keys: IDimensionKeys): Boolean

    /** Ends building: no filter may be added afterwards. */
    fun freeze()
}

object AlwaysTrueDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(keys: IDimensionKeys): Boolean = true

    override fun freeze() {}
}
