// A plain stand-in for the storage engine's storage units: the one unit of a cube without partitions,
// or one unit per partition, each a directory of simple files guarded by a ReentrantReadWriteLock.
package kd.bos.olapServer2.storages

import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem

abstract class AbstractCubeWorkspace internal constructor(internal val owner: CubeWorkspace, internal val path: String) {
    val metadata: Cube get() = owner.metadata
    val resourcePool = CubeResourcePool(this, path)
    val rowCount: Long get() = resourcePool.rowCount
    val dataLock = DataLock()
    internal val storage = CubeMetadataStorage(resourcePool, path)

    /** Appends rows under the data write lock. */
    internal fun append(rows: List<StoredRow>) = dataLock.writeLock.use {
        val start = rowCount
        resourcePool.dataStorage.append(metadata, rows)
        resourcePool.sharedResource.cubeMainMetadata.save(start + rows.size)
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
