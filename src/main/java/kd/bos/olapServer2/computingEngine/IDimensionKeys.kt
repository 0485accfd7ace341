package kd.bos.olapServer2.computingEngine

/** A row's member keys (member globalIDs), indexed by dimension position. */
interface IDimensionKeys {
    operator fun get(position: Int): Int
}
