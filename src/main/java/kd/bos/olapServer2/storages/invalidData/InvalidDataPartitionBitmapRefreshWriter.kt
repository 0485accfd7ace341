/*
 * Refreshes invalid-data bitmaps only for partitions whose row count differs from the count the
 * monitor recorded. A full build is first done through an InvalidDataPartitionBitmapWriter sharing
 * the same monitor, which registers every partition with its row count. refreshSetBitMap then
 * walks the partitions by index, and either creates a new named bitmap or reopens the existing one
 * by name and scans only the newly appended rows. flush and close forward to the monitor, which
 * renames or cleans the temporary bitmap files.
 */
package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

/**
 * 局部刷新minMutableBitmap
 */
internal class InvalidDataPartitionBitmapRefreshWriter(private val cubeWorkspace: CubeWorkspace,
                                                       private val monitor: InvalidDataRowCountMonitor) : IInvalidDataBitmapRefreshWriter {

    /**
     * Because this writer holds the same monitor, its setBitMap registers partitions in the same
     * order that refreshSetBitMap later walks them.
     */
    private val monitorWriter = InvalidDataPartitionBitmapWriter(cubeWorkspace, monitor)

    override fun setBitMap(tmpCube: Cube, skipPartitions: BitSet) {
        this.monitorWriter.setBitMap(tmpCube, skipPartitions)
    }

    /**
     * 局部刷新
     */
    override fun refreshSetBitMap(tmpCube: Cube) {
        InvalidDataBitmapWriter.checkValidFilter(tmpCube)

        val relativeDimNames = this.monitorWriter.getRelativeDimensionName(tmpCube)
        // Counts every partition, including empty and skipped ones, because the full build
        // registered each of them in the monitor at this same index.
        var partIndex = 0
        for (workspace in cubeWorkspace.partitionWorkspaces) {
            require(workspace is PartitionCubeWorkspace)

            val newRowCount = workspace.rowCount
            // Empty partitions and partitions whose count is unchanged are left alone; for
            // example, a recorded 100 rows against a current 150 triggers a refresh.
            if (newRowCount > 0 && monitor.isChange(partIndex, newRowCount)) {
                val invalidDataBuildWorkspace = monitor.getWorkspace(partIndex)
                // Guards against the monitor's index no longer lining up with the partition order.
                require(invalidDataBuildWorkspace.workspace === workspace)

                val tmpName = invalidDataBuildWorkspace.tmpName
                val oldRowCount = invalidDataBuildWorkspace.rowCount
                // Without a tmp name no bitmap was built earlier (the partition was empty or
                // skipped), so a fresh bitmap covers every row.
                if (tmpName == null) {
                    val (newTmpName, mutableMinBitmap) = InvalidDataBitmapWriter.createNamedMinBitmap(workspace, false)
                    this.monitor.updateTmpName(invalidDataBuildWorkspace, newTmpName)
                    monitorWriter.setBitmap(workspace, mutableMinBitmap, tmpCube, relativeDimNames)
                } else {
                    // Reuses the named bitmap and starts at oldRowCount, so with 100 old rows and
                    // 150 new ones only rows 100 to 149 are evaluated.
                    require(oldRowCount > 0)
                    monitorWriter.setBitmap(workspace, workspace.resourcePool.createNamedMinBitmap(tmpName), tmpCube, relativeDimNames, oldRowCount)
                }
            }

            ++partIndex
        }
    }

    override fun flush() {
        monitor.flush()
    }

    override fun close() {
        monitor.close()
    }
}
