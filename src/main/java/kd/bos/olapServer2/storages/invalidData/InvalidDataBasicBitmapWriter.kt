/*
 * Builds the invalid-data bitmap for an unpartitioned cube: each row whose dimension keys fail the
 * cube's valid filter has its index set in a named bitmap. With no monitor the writer is formal
 * and writes straight into the bitmap named "invalid". With a monitor it writes under a temporary
 * name and registers the workspace and row count, so a refresh writer can extend the bitmap later.
 * setBitMap chooses the bitmap, and basicSetBitMap scans the rows while holding the workspace's
 * data read lock.
 */
package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.collections.BatchGetImmutableListInt
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap.NamedMinMutableBitmap
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.BatchGetDimensionKeysReader
import kd.bos.olapServer2.storages.BasicCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace

class InvalidDataBasicBitmapWriter(
    cubeWorkspace: CubeWorkspace,
    private val monitor: InvalidDataRowCountMonitor?
) : IInvalidDataBitmapWriter {
    private val isFormal: Boolean
    val basicCubeWorkspace: BasicCubeWorkspace

    init {
        isFormal = this.monitor == null
        // Only the first partition workspace is used. Construction fails with
        // IllegalArgumentException unless that workspace is a BasicCubeWorkspace, and an empty
        // collection makes next() throw NoSuchElementException.
        val workspace = cubeWorkspace.partitionWorkspaces.iterator().next()
        require(workspace is BasicCubeWorkspace) { "error,must be BasicCubeWorkspace." }
        this.basicCubeWorkspace = workspace
    }

    override fun setBitMap(tmpCube: Cube, skipPartitions: BitSet) {
        InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        val rowCount = this.basicCubeWorkspace.rowCount
        // The workspace is registered even when rowCount is zero, so a later refresh finds a
        // recorded count of 0 and no temporary name.
        val invalidDataBitmapWorkspace = this.monitor?.addWorkspace(this.basicCubeWorkspace, rowCount)
        if (rowCount != 0L) {
            val (tmpName, bitmap) = InvalidDataBitmapWriter.createNamedMinBitmap(basicCubeWorkspace, isFormal)
            monitor?.updateTmpName(invalidDataBitmapWorkspace, tmpName)
            basicSetBitMap(bitmap, tmpCube)
        }
    }

    // oldRowCount of -1 scans all rows; otherwise scanning resumes at that row
    fun basicSetBitMap(mutableBitmap: NamedMinMutableBitmap, tmpCube: Cube, oldRowCount: Long = -1L) {
        // Fails if the cube's filter is the always-true filter; the returned filter decides which
        // rows count as valid.
        val validFilter = InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        val dataLock = this.basicCubeWorkspace.dataLock
        // The scan and the final flush both run under the read lock, so the lock is released only
        // after the bitmap is flushed.
        dataLock.readLock.use {
            val batchList = ArrayList<BatchGetImmutableListInt>()
            // Builds one list per dimension that the valid filter uses, tagged with the
            // dimension's position. Each list is sized from the main metadata's split count and
            // row count.
            tmpCube.validFilterCollection.dimensions.forEach { dimension ->
                val cubeMainMetadata =
                    this.basicCubeWorkspace.resourcePool.sharedResource.cubeMainMetadata
                val listInt = this.basicCubeWorkspace
                    .resourcePool.dataStorage
                    .createImmutableListInt(dimension, cubeMainMetadata.splitCount, cubeMainMetadata.rowCount)
                batchList.add(BatchGetImmutableListInt(dimension.position, listInt))
            }
            // The reader is bounded by the workspace's own rowCount, which is separate from the
            // metadata rowCount used to size the lists.
            val reader = BatchGetDimensionKeysReader(
                this.basicCubeWorkspace.metadata, this.basicCubeWorkspace.rowCount,
                batchList.toTypedArray()
            )
            if (oldRowCount != -1L) {
                reader.position(oldRowCount)
            }
            // Only rows that fail the filter get their bit set, and matching rows are left alone.
            // On a resumed scan the bits set earlier therefore stay in place.
            while (reader.next()) {
                if (!validFilter.match(reader.current)) {
                    mutableBitmap.set(reader.currentIndex)
                }
            }
            mutableBitmap.flush()
        }
    }
}
