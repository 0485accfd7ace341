// A plain stand-in for the storage engine's cube-wide metadata handlers and the storage binders
// CubeMetadataStorage calls.
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.tools.Res

/** Handlers bound once per event, whatever the number of storage units. */
object CommonCubeMetadataStorage {
    fun bind(event: MetadataEvent) {
        // The stand-in keeps no cube-wide storage files: metadata.json is written by the writer context.
    }
}

/** Rows already stored need a member for the new dimension: its first one. */
fun bindCreateDimensionBefore(dimBuilder: DimensionBuilder, rowCount: Long, cube: Cube, e: CreateDimensionEvent): () -> Unit = {
    if (rowCount > 0 && dimBuilder.members.isEmpty())
        throw Res.getRuntimeException(Res.DimensionMetadataCommandException_1, dimBuilder.name, rowCount, cube.name)
}

/** The unit gets the new dimension's key column, its rows keyed by the dimension's first member. */
internal fun bindCreateDimensionCore(cube: Cube, storage: CubeMetadataStorage, e: CreateDimensionEvent): () -> Unit = {
    val unit = storage.resourcePool.workspace
    unit.dataLock.writeLock.use {
        if (unit.rowCount > 0) unit.resourcePool.dataStorage.fillKeys(e.dimBuilder.name, unit.rowCount, e.dimBuilder.members[0].globalID)
    }
}

/** The unit loses the dropped dimension's key column. */
internal fun bindDropDimensionCore(e: DropDimensionEvent, storage: CubeMetadataStorage): () -> Unit = {
    val unit = storage.resourcePool.workspace
    unit.dataLock.writeLock.use { unit.resourcePool.dataStorage.deleteKeys(e.dimension.name) }
}

/** Nothing to prepare: the core handler decides, per unit, between skip and rebuild. */
fun validDataRuleUpdateBefore(e: ValidDataRuleUpdateEvent, ws: AbstractCubeWorkspace): () -> Unit = {}
