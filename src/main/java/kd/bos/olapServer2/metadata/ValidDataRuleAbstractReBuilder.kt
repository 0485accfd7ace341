/*
 * Rebuilds the invalid-data bitmap after a valid-data-rule change and then commits the new rule
 * metadata, retrying when another change gets in first. build() opens a rebuild writer and takes
 * the metadata read lock, in which the subclass gathers a snapshot and fills the bitmap. It then
 * compares the snapshot's rule resource version with the live one, and checks it again under the
 * write lock. If both checks pass, it tops up the bitmap for rows added meanwhile, flushes it,
 * updates the metadata and bumps the version.
 */
package kd.bos.olapServer2.metadata

import java.util.BitSet

import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.invalidData.IInvalidDataBitmapRefreshWriter
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapWriter
import kd.bos.olapServer2.tools.Res

/**
 * Subclasses supply the snapshot, the bitmap fill and the metadata write, while build() fixes
 * their order and locking.
 */
abstract class ValidDataRuleAbstractReBuilder(protected val rebuildCubeWorkspace: CubeWorkspace) {

    /**
     * 收集存储分区以及成员等相关信息
     * @return 版本及存储分区相关信息
     */
    abstract fun collectVersionInfo(): ValidDataRuleVersionInfo

    /**
     * Called inside the metadata read lock with the temporary cube and skipped partitions from
     * collectVersionInfo.
     */
    abstract fun setBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube, skipPartitions: BitSet)

    /**
     * Called only under the write lock, and only when the snapshot's needRefresh reports a changed
     * row count.
     */
    abstract fun refreshSetBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube)

    /**
     * Runs under the write lock after the bitmap flush and before the resource version is
     * incremented.
     */
    abstract fun updateValidDataRuleMetadata()

    fun build() {
        var tryCount = 0
        var isSuccess = false
        // The post-increment lets tryCount values 0 through 4 pass, so there are at most five
        // attempts.
        while (!isSuccess && tryCount++ < 5) {
            InvalidDataBitmapWriter.createReBuild(rebuildCubeWorkspace).use { writer ->
                val partitionItemsVersionInfo = rebuildCubeWorkspace.metadataLock.enterRead {
                    // 获取分区成员对象等相关信息
                    val versionInfo = collectVersionInfo()
                    setBitMap(writer, versionInfo.tmpCube, versionInfo.skipPartitions)
                    versionInfo
                }
                val oldValidDataRuleResourceVersion = partitionItemsVersionInfo.oldValidDataRuleResourceVersion
                // This unlocked check skips the write lock when the version has already moved; the
                // recheck below is still needed because another writer can bump it before the lock
                // is taken.
                if (oldValidDataRuleResourceVersion == rebuildCubeWorkspace.metadata.validDataRules.validDataRuleResourceVersion) {
                    rebuildCubeWorkspace.metadataLock.enterWrite {
                        if (oldValidDataRuleResourceVersion == rebuildCubeWorkspace.metadata.validDataRules.validDataRuleResourceVersion) {
                            // 增量刷新Bitmap
                            if (partitionItemsVersionInfo.needRefresh(rebuildCubeWorkspace.rowCount)) {
                                refreshSetBitMap(writer, partitionItemsVersionInfo.tmpCube)
                            }
                            // 将Bitmap Flush到磁盘
                            writer.flush()
                            // 更新元数据
                            updateValidDataRuleMetadata()

                            rebuildCubeWorkspace.onMetadataUpdated()
                            // Bumping the version makes any other rebuild holding the old value
                            // fail its check and retry.
                            rebuildCubeWorkspace.metadata.validDataRules.validDataRuleResourceVersion++

                            isSuccess = true
                        }
                    }
                }
            }
            // The pause only follows a failed attempt, and each retry starts again with a fresh
            // writer.
            if (!isSuccess)
                Thread.sleep(1000L)
        }
        if (!isSuccess)
            throw Res.getRuntimeException(Res.ValidDataRuleMetadataCommandException_2)
    }

    /**
     * A snapshot taken under the read lock. By default needRefresh compares the given count with
     * oldRowCount, so 100 then 105 rows gives true.
     */
    class ValidDataRuleVersionInfo(
            val oldValidDataRuleResourceVersion: Long,
            val tmpCube: Cube,
            private val oldRowCount: Long,
            val skipPartitions: BitSet,
            var needRefresh: ((Long) -> Boolean) =
                    fun(newRowCount: Long): Boolean { return newRowCount != oldRowCount })
}
