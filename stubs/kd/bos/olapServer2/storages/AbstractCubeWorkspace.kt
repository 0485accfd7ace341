// A plain stand-in for the storage engine's storage units: the one unit of a cube without partitions,
// or one unit per partition, each a directory of simple files guarded by a ReentrantReadWriteLock.
package kd.bos.olapServer2.storages

import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem
import kd.bos.olapServer2.query.ArrayDimensionKeys

abstract class AbstractCubeWorkspace internal constructor(internal val owner: CubeWorkspace, internal val path: String) {
    val metadata: Cube get() = owner.metadata
    val resourcePool = CubeResourcePool(this, path)
    val rowCount: Long get() = resourcePool.rowCount
    val dataLock = DataLock()
    internal val storage = CubeMetadataStorage(resourcePool, path)

    /**
     * Appends rows under the data write lock; rows failing the cube's valid-data rules are marked in
     * the "invalid" bitmap, so it keeps agreeing with the rules.
     */
    internal fun append(rows: List<StoredRow>) = dataLock.writeLock.use {
        val cube = metadata
        val start = rowCount
        resourcePool.dataStorage.append(cube, start, rows)
        val filter = cube.validDataRules.validFilter
        if (filter != AlwaysTrueDimensionKeysFilter) {
            val failed = rows.indices.filter { !filter.match(ArrayDimensionKeys(rows[it].keys)) }
            if (failed.isNotEmpty()) resourcePool.createNamedMinBitmap(INVALID).apply { failed.forEach { set(start + it) } }.flush()
        }
        resourcePool.sharedResource.cubeMainMetadata.save(start + rows.size)
    }

    companion object {
        const val INVALID = "invalid"
    }
}

class BasicCubeWorkspace internal constructor(owner: CubeWorkspace, path: String) : AbstractCubeWorkspace(owner, path)

/** Its directory name is the partition's member names joined by "&". */
class PartitionCubeWorkspace internal constructor(owner: CubeWorkspace, partitionItem: IPartitionItem, path: String) :
    AbstractCubeWorkspace(owner, path) {
    var partitionItem = partitionItem
        internal set
}

/** A unit's row lock: reading `readLock` takes the read lock, and closing what it returns releases it. */
class DataLock internal constructor() {
    private val lock = ReentrantReadWriteLock()

    val readLock: AutoCloseable
        get() = lock.readLock().let { it.lock(); AutoCloseable(it::unlock) }

    internal val writeLock: AutoCloseable
        get() = lock.writeLock().let { it.lock(); AutoCloseable(it::unlock) }
}
