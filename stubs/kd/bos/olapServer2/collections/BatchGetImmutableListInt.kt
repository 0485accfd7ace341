// A plain stand-in for the storage engine's batch column view: a key column and the slot it fills.
package kd.bos.olapServer2.collections

/** [list] holds one member key per row; the reader puts it at [dimensionPosition]. */
class BatchGetImmutableListInt(val dimensionPosition: Int, val list: IntArray)
