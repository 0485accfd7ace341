package kd.bos.olapServer2.metadata

interface IPartitionItem {
    /** Index in allPartitionItems. */
    val position: Int

    /** One member per partition dimension, in partitionDimensions order. */
    val members: Array<Member>
}

/**
 * The partition items are the cross product of the partition dimensions' members, the first dimension
 * varying slowest; a cube without partition dimensions has none.
 */
class CubePartition(val partitionDimensions: ArrayMetadataCollection<Dimension>) {
    val allPartitionItems: List<IPartitionItem> = if (partitionDimensions.count == 0) emptyList() else
        partitionDimensions.fold(listOf(emptyList<Member>())) { tuples, d -> tuples.flatMap { t -> d.members.map { t + it } } }
            .mapIndexed { i, t -> PartitionItem(i, t.toTypedArray()) }

    private class PartitionItem(override val position: Int, override val members: Array<Member>) : IPartitionItem
}
