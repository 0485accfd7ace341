package kd.bos.olapServer2.metadata.events

import java.util.BitSet
import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/** Each storage unit marks its partition position: skip (no row holds [dimMembers]) or set its bitmap. */
class ValidDataRuleUpdateEvent(cube: Cube, val dimMembers: Map<Dimension, Array<Member>>) : MetadataEvent() {
    /** Null for a cube without partitions. */
    val partitionDimensions: IImmutableCollection<Dimension>? =
        if (cube.enabledPartition) cube.partition.partitionDimensions else null
    val skipPartitions = BitSet()
    private val setBitMapPartitions = BitSet()

    /** True when no unit was marked to set its bitmap. */
    val onlyUpdateMetadata: Boolean
        @Synchronized get() = setBitMapPartitions.isEmpty

    @Synchronized
    fun markSkipPartitions(position: Int) = skipPartitions.set(position)

    @Synchronized
    fun markSetBitMapPartitions(position: Int) = setBitMapPartitions.set(position)
}
