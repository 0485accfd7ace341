// A plain stand-in for the storage engine's partition row keys: a row's keys with the partition
// dimensions' keys taken from the partition item.
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.computingEngine.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem

class UnMarkDimensionKeys(cube: Cube, partitionItem: IPartitionItem, private val keys: IDimensionKeys) : IDimensionKeys {
    private val fixed = HashMap<Int, Int>()

    init {
        cube.partition.partitionDimensions.forEachIndexed { i, d -> fixed[d.position] = partitionItem.members[i].globalID }
    }

    override fun get(position: Int) = fixed[position] ?: keys[position]
}
