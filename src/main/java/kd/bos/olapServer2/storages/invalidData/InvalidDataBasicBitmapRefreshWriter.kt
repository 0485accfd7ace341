/*
 * Keeps the invalid-data bitmap of an unpartitioned cube up to date by marking rows that fail the
 * cube's valid filter. The row scan itself is handed to an InvalidDataBasicBitmapWriter that
 * shares this class's row-count monitor. setBitMap does the first build and records the workspace
 * in the monitor. refreshSetBitMap later extends that bitmap when the monitor reports a change.
 * flush and close go straight to the monitor.
 */
package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeWorkspace

class InvalidDataBasicBitmapRefreshWriter(
    cubeWorkspace: CubeWorkspace,
    private val monitor: InvalidDataRowCountMonitor
) : IInvalidDataBitmapRefreshWriter {
    /**
     * Sharing the monitor lets the first build and later refreshes see the same recorded row count
     * and temporary name.
     */
    private val basicMonitorWriter: InvalidDataBasicBitmapWriter = InvalidDataBasicBitmapWriter(cubeWorkspace, monitor)

    override fun setBitMap(tmpCube: Cube, skipPartitions: BitSet) {
        this.basicMonitorWriter.setBitMap(tmpCube, skipPartitions)
    }

    override fun refreshSetBitMap(tmpCube: Cube) {
        InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        val basicCubeWorkspace = this.basicMonitorWriter.basicCubeWorkspace
        val newRowCount = basicCubeWorkspace.rowCount
        // Nothing is rewritten when the workspace is empty or when the monitor reports no change
        // for index 0.
        if (newRowCount > 0L && this.monitor.isChange(0, newRowCount)) {
            require(this.monitor.size == 1)
            val invalidDataBuildWorkspace = this.monitor.basicWorkspace
            require(invalidDataBuildWorkspace.workspace === basicCubeWorkspace)
            val tmpName = invalidDataBuildWorkspace.tmpName
            val oldRowCount = invalidDataBuildWorkspace.rowCount
            // A missing temporary name means the first build saw zero rows and created no bitmap.
            // A new temporary bitmap is therefore created, registered with the monitor and filled
            // from row 0.
            if (tmpName == null) {
                require(oldRowCount == 0L)
                val (name, bitmap) = InvalidDataBitmapWriter.createNamedMinBitmap(basicCubeWorkspace, false)
                this.monitor.updateTmpName(invalidDataBuildWorkspace, name)
                this.basicMonitorWriter.basicSetBitMap(bitmap, tmpCube)
            } else {
                // The existing temporary bitmap is reopened by name, and the scan resumes at
                // oldRowCount. For example, an old count of 1000 and a new count of 1500 checks
                // only rows 1000 to 1499.
                require(oldRowCount > 0L)
                val bitmap = basicCubeWorkspace.resourcePool.createNamedMinBitmap(tmpName)
                this.basicMonitorWriter.basicSetBitMap(bitmap, tmpCube, oldRowCount)
            }
        }
    }

    override fun flush() {
        this.monitor.flush()
    }

    override fun close() {
        this.monitor.close()
    }
}
