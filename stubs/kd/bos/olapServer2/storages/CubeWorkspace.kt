// A plain stand-in for the storage engine's cube workspace: the cube's metadata.json, its storage
// units, the metadata lock and the cube-level metadata storage.
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.BitSet
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapWriter
import kd.bos.olapServer2.tools.Res

/**
 * Directory `<root>/<cube>`: metadata.json, and the files of the one unit, or a `<m1&m2>`
 * directory per partition. partitionWorkspaces follows cube.partition.allPartitionItems.
 */
class CubeWorkspace internal constructor(private val olap: OlapWorkspace, val cubeId: Int, internal val path: String) : Closeable {
    @Volatile
    var metadata: Cube = load()
        private set

    @Volatile
    var partitionWorkspaces: List<AbstractCubeWorkspace> = units(metadata, emptyList())
        private set

    val rowCount: Long get() = partitionWorkspaces.sumOf { it.rowCount }
    val metadataLock = MetadataLock()
    val metadataStorage = CubeWorkspaceMetadataStorage(this)

    @Volatile
    internal var closed = false
        private set

    private fun load(): Cube = CubeBuilder.fromJson(Paths.toFile(path, METADATA).readText()).build()

    /**
     * Keeps the unit of a partition that stays (same directory), so callers may compare units by identity.
     * Each unit gets the missing files of the cube's measures, as the engine makes them with the unit.
     */
    private fun units(cube: Cube, old: List<AbstractCubeWorkspace>): List<AbstractCubeWorkspace> {
        val units = if (!cube.enabledPartition) listOf(old.singleOrNull() as? BasicCubeWorkspace ?: BasicCubeWorkspace(this, path)) else {
            val byDir = old.filterIsInstance<PartitionCubeWorkspace>().associateBy { it.path }
            cube.partition.allPartitionItems.map { item ->
                val dir = Paths.get(path, item.members.joinToString("&") { it.name }).toString()
                byDir[dir]?.also { it.partitionItem = item } ?: PartitionCubeWorkspace(this, item, dir)
            }
        }
        return units.onEach { it.resourcePool.dataStorage.createMeasureFiles(cube) }
    }

    /** Logs through olap's transaction context when [writeRedo]; no caller passes a [tid] or [cancellable]. */
    fun createWriter(tid: Long?, cancellable: ICancellable?, writeRedo: Boolean): IInputRowWriter =
        InputRowWriter(this, if (writeRedo) olap.transactionContext else null)

    /** Reloads metadata.json, keeping validDataRuleResourceVersion, and matches the units to it. */
    @Synchronized
    fun onMetadataUpdated() {
        val version = metadata.validDataRules.validDataRuleResourceVersion
        val cube = load()
        cube.validDataRules.validDataRuleResourceVersion = version
        partitionWorkspaces = units(cube, partitionWorkspaces)
        metadata = cube
    }

    /** Logged before it is written, like rows. */
    internal fun saveMetadata(json: String) {
        olap.transactionContext?.logMetadata(cubeId, json)
        writeFile(Paths.toFile(path, METADATA), json.toByteArray())
    }

    /**
     * Routes each row to its unit by the partition dimensions' keys; runs under the metadata read lock.
     * Under valid-data rules the formal writer then rebuilds the "invalid" bitmaps, taking its own read locks.
     */
    internal fun append(rows: List<StoredRow>) = metadataLock.enterRead {
        val cube = metadata
        val units = partitionWorkspaces
        if (!cube.enabledPartition) units.single().append(rows) else {
            val positions = cube.partition.partitionDimensions.map { it.position }
            val byKeys = units.associateBy { u -> (u as PartitionCubeWorkspace).partitionItem.members.map { it.globalID } }
            rows.groupBy { r ->
                val keys = positions.map { r.keys[it] }
                byKeys[keys] ?: throw Res.getRuntimeException(Res.CubeWorkspaceException_1, keys, cube.name)
            }.forEach { (unit, part) -> unit.append(part) }
        }
        if (cube.validDataRules.validFilter != AlwaysTrueDimensionKeysFilter) InvalidDataBitmapWriter.create(this).setBitMap(cube, BitSet())
    }

    override fun close() {
        closed = true
        partitionWorkspaces.forEach { it.resourcePool.clear() }
    }

    companion object {
        const val METADATA = "metadata.json"
    }
}

/** Read is shared, write exclusive, and a read cannot be upgraded to a write. */
class MetadataLock internal constructor() {
    private val lock = ReentrantReadWriteLock()
    val beings = Beings()

    fun <T> enterRead(action: () -> T): T {
        lock.readLock().lock()
        try {
            return action()
        } finally {
            lock.readLock().unlock()
        }
    }

    fun <T> enterWrite(action: () -> T): T {
        lock.writeLock().lock()
        try {
            return action()
        } finally {
            lock.writeLock().unlock()
        }
    }
}

/** Keep-alive marks: alwaysActive pins the workspace (an open writer), active unpins it and stamps the time. */
class Beings internal constructor() {
    @Volatile
    var isAlwaysActive = false
        private set

    @Volatile
    var lastActiveTime = System.currentTimeMillis()
        private set

    fun alwaysActive() {
        isAlwaysActive = true
    }

    fun active() {
        isAlwaysActive = false
        lastActiveTime = System.currentTimeMillis()
    }
}

/**
 * The cube-level metadata storage. invokeEvent reaches every unit's CubeMetadataStorage once:
 * the common handlers are bound once, then each unit's, and the event is invoked once.
 */
class CubeWorkspaceMetadataStorage internal constructor(private val cubeWorkspace: CubeWorkspace) {
    /** A fresh copy of the metadata; save() writes metadata.json, close() without save() discards it. */
    fun createWriterContext(): IMetadataWriterContext = object : IMetadataWriterContext {
        override val cubeBuilder = CubeBuilder(cubeWorkspace.metadata)
        override fun save() = cubeWorkspace.saveMetadata(cubeBuilder.toJson())
        override fun close() {}
    }

    fun invokeEvent(event: MetadataEvent) {
        val units = cubeWorkspace.partitionWorkspaces
        val basic = units.singleOrNull() as? BasicCubeWorkspace
        if (basic != null) {
            basic.storage.invokeEvent(basic, event)
            return
        }
        CommonCubeMetadataStorage.bind(event)
        units.forEach { it.storage.bind(it, event) }
        event.invoke()
    }
}
