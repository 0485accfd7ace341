/*
 * Shared helpers for invalid-data bitmaps: creating a named bitmap, choosing a partitioned or
 * basic writer from the cube metadata, and rejecting a cube whose valid filter accepts everything.
 * create returns formal writers with no monitor, which write straight to "invalid". createReBuild
 * gives one new InvalidDataRowCountMonitor to the chosen refresh writer, so its writes go under
 * temporary names.
 */
package kd.bos.olapServer2.storages.invalidData

import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap.NamedMinMutableBitmap
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace

object InvalidDataBitmapWriter{
    fun createNamedMinBitmap(
        workspace: AbstractCubeWorkspace,
        isFormal: Boolean
    ): Pair<String, NamedMinMutableBitmap> {
        val preFixName = "invalid"
        // Formal mode recreates the bitmap named "invalid" directly. Otherwise the name is built
        // from the prefix, the current milliseconds, an underscore and the current thread id.
        if (isFormal) {
            return Pair(preFixName, workspace.resourcePool
                    .recreateNamedMinBitmap(preFixName)
            )
        } else {
            val tempName = preFixName + System.currentTimeMillis() + '_' + Thread.currentThread().getId()
            return Pair(tempName, workspace.resourcePool
                    .createNamedMinBitmap(tempName)
            )
        }
    }


    fun create(cubeWorkspace: CubeWorkspace): IInvalidDataBitmapWriter {
        return if (cubeWorkspace.metadata.enabledPartition) {
            InvalidDataPartitionBitmapWriter(cubeWorkspace, null)
        } else {
            InvalidDataBasicBitmapWriter(cubeWorkspace, null)
        }
    }

     /**
      * Each call makes its own monitor, so separate rebuilds never share recorded row counts or
      * temporary names.
      */
     fun createReBuild(cubeWorkspace: CubeWorkspace): IInvalidDataBitmapRefreshWriter {
        val monitor = InvalidDataRowCountMonitor()
        return if (cubeWorkspace.metadata.enabledPartition) {
            InvalidDataPartitionBitmapRefreshWriter(cubeWorkspace, monitor)
        } else {
            InvalidDataBasicBitmapRefreshWriter(cubeWorkspace, monitor)
        }
    }

    /**
     * An always-true filter marks no row as invalid, so it is refused with
     * IllegalArgumentException. Callers use the returned filter for the row scan.
     */
    fun checkValidFilter(tmpCube: Cube): IDimensionKeysFilter {
        val validFilter = tmpCube.validDataRules.validFilter
        require(validFilter != AlwaysTrueDimensionKeysFilter) { "error,validFilter must not be AlwaysTrueDimensionKeysFilter" }
        return validFilter
    }
}
