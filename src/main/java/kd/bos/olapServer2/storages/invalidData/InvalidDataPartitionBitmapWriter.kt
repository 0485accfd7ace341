/*
 * Builds per-partition bitmaps that mark the rows failing the cube's valid filter. setBitMap walks
 * all partition workspaces and registers each with the optional monitor. For each non-empty,
 * non-skipped partition it submits a task to a thread pool, which creates a named bitmap and fills
 * it through setBitmap. setBitmap loads the filter dimensions' key lists under the partition's
 * read lock, reads rows (optionally from an offset), sets the bit of every row the filter rejects,
 * and flushes. Without a monitor the bitmap is created as formal; with one, its temporary name is
 * recorded for later rename or cleanup.
 */
package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.collections.BatchGetImmutableListInt
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.DefaultThreadPoolExecutor
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap.NamedMinMutableBitmap
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.BatchGetDimensionKeysReader
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.storages.UnMarkDimensionKeys

/**
 * 全量刷新minMutableBitmap
 */
internal class InvalidDataPartitionBitmapWriter(private val cubeWorkspace: CubeWorkspace, private val monitor: InvalidDataRowCountMonitor?) : IInvalidDataBitmapWriter {
    /**
     * True only when no monitor is given, which selects formal bitmaps over temporary ones.
     */
    private val isFormal: Boolean = this.monitor == null

    override fun setBitMap(tmpCube: Cube, skipPartitions: BitSet) {
        InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        return CancellableToken.withCancellable{
            // The pool is closed by use once every partition has been submitted.
            DefaultThreadPoolExecutor("InvalidDataPartitionBitmapWriter", OlapContext.currentContext).use { threadPool ->
                val relativeDimNames = getRelativeDimensionName(tmpCube)
                for (workspace in cubeWorkspace.partitionWorkspaces) {
                    if (workspace !is PartitionCubeWorkspace) {
                        throw IllegalArgumentException("error,must be PartitionCubeWorkspace.")
                    }
                    val rowCount = workspace.rowCount
                    // Registration happens before the empty/skip check, so monitor indexes match
                    // partition order; the result is null when there is no monitor.
                    val invalidDataBuildWorkspace = this.monitor?.addWorkspace(workspace, rowCount)
                    // skipPartitions is indexed by the partition's position, not by loop order.
                    if (rowCount != 0L && !skipPartitions[workspace.partitionItem.position]) {
                        threadPool.submit {
                            val (newTmpName, mutableMinBitmap) = InvalidDataBitmapWriter.createNamedMinBitmap(workspace, this.isFormal)
                            this.monitor?.updateTmpName(invalidDataBuildWorkspace, newTmpName)
                            this.setBitmap(workspace, mutableMinBitmap, tmpCube, relativeDimNames)
                        }
                    }
                }
            }
        }

    }

    /**
     * The default oldRowCount of -1 means scan from row 0; any other value positions the reader at
     * that row, so only later rows are tested.
     */
    fun setBitmap(subWorkspace: PartitionCubeWorkspace,
                  mutableBitmap: NamedMinMutableBitmap,
                  tmpCube: Cube,
                  relativeDimNames: Set<String>,
                  oldRowCount: Long = -1) {

        // validFilter 可能同时有属于 所有分区 的维度和只属于 部分分区 的维度
        val validFilter = InvalidDataBitmapWriter.checkValidFilter(tmpCube)
        // Holds one key list per relative dimension, tagged with that dimension's position, so the
        // reader can fetch all of them per row.
        val batchList = ArrayList<BatchGetImmutableListInt>()
        subWorkspace.dataLock.readLock.use {
            for (dimensionName in relativeDimNames) {
                val cubeMainMetadata = subWorkspace.resourcePool.sharedResource.cubeMainMetadata
                val dimension = tmpCube.dimensions.get(dimensionName)
                val listInt = subWorkspace.resourcePool.dataStorage.createImmutableListInt(dimension, cubeMainMetadata.splitCount, cubeMainMetadata.rowCount)
                batchList.add(BatchGetImmutableListInt(dimension.position, listInt))
            }
            val reader = BatchGetDimensionKeysReader(subWorkspace.metadata, subWorkspace.rowCount, batchList.toTypedArray())
            if (oldRowCount != -1L) {
                reader.position(oldRowCount)
            }

            while (reader.next()) {
                // unMarkDimensionKeys 的维度信息不可达 分区和分区维度
                val unMarkDimensionKeys = UnMarkDimensionKeys(tmpCube, subWorkspace.partitionItem, reader.current)
                if (!validFilter.match(unMarkDimensionKeys)) {
                    // A set bit marks a row that does not satisfy the valid filter.
                    mutableBitmap.set(reader.currentIndex)
                }
            }

            // Flushes while still holding the read lock, so the bitmap reflects the same row range
            // that was read.
            mutableBitmap.flush()
        }
    }

    /**
     * Returns the deduplicated names of dimensions used by valid filters, minus partition
     * dimensions; for example, filters on A, B and A, with P as the partition dimension, give {A,
     * B}.
     */
    fun getRelativeDimensionName(tmpCube: Cube): MutableSet<String> {
        val partitionDimensions = tmpCube.partition.partitionDimensions.map { it.name }
        return tmpCube.validFilterCollection.filter { !partitionDimensions.contains(it.dimension.name) }.map { it.dimension.name }.toHashSet()
    }
}
