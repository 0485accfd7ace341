/*
 * Applies a drop or repair of valid data rules by plugging into the abstract rebuild sequence.
 * collectVersionInfo records the current rule version, applies the command to a cube builder in a
 * writer context, and builds a temporary cube from it. Both actions produce an empty member map,
 * so no update event is raised. The skip-partition set is still read from the event object. The
 * bitmap steps pass straight through to the writer. updateValidDataRuleMetadata applies the
 * metadata update in a new writer context.
 */
package kd.bos.olapServer2.metadata

import java.util.BitSet

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.invalidData.IInvalidDataBitmapRefreshWriter
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

class ValidDataRuleReBuilder(
        cubeWorkspace: CubeWorkspace,
        private val rebuildCommandInfo: MetadataCommandInfo)
    : ValidDataRuleAbstractReBuilder(cubeWorkspace) {

    override fun collectVersionInfo(): ValidDataRuleVersionInfo {
        val cube = rebuildCubeWorkspace.metadata
        val validDataRuleResourceVersion = cube.validDataRules.validDataRuleResourceVersion
        // The temporary cube and member map leave the writer context as a Pair, and the context is
        // closed by use.
        val (tmpCube, dimMemberMap) = rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            val cubeName = StringValidator
                    .validateOwnerUniqueName(cube, rebuildCommandInfo.ownerUniqueName, MetadataTypes.ValidDataRule)[0]
            // Throws IllegalArgumentException if the first part of the command's owner name is not
            // the builder's cube.
            require(cubeName == cubeBuilder.name)
            // Dropping or repairing whole rules can change the validity of any row, so both yield
            // an empty map: no event is raised and no partition is skipped.
            val memberMap: Map<Dimension, Array<Member>> = when (rebuildCommandInfo.action) {
                CommandTypes.drop -> {
                    val ruleName = rebuildCommandInfo.name
                    ValidDataRuleMetadataCommand.dropValidDataRule(cubeBuilder,ruleName)
                    HashMap()
                }
                CommandTypes.repair -> {
                    ValidDataRuleMetadataCommand.repairValidDataRule(cubeBuilder, cube, rebuildCommandInfo)
                    HashMap()
                }
                else -> throw Res.getRuntimeException(Res.CommonException_7, rebuildCommandInfo.action)
            }

            Pair(cubeBuilder.build(), memberMap)
        }
        // The event is created even when it is not raised, because its skipPartitions feed the
        // snapshot.
        val validDataRuleUpdateEvent = ValidDataRuleUpdateEvent(cube, dimMemberMap)
        if (!dimMemberMap.isEmpty()) {
            rebuildCubeWorkspace.metadataStorage.invokeEvent(validDataRuleUpdateEvent)
        }
        return ValidDataRuleVersionInfo(
                validDataRuleResourceVersion,
                tmpCube,
                rebuildCubeWorkspace.rowCount,
                validDataRuleUpdateEvent.skipPartitions)
    }

    override fun setBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube, skipPartitions: BitSet) {
        writer.setBitMap(tmpCube, skipPartitions)
    }

    override fun refreshSetBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube) {
        writer.refreshSetBitMap(tmpCube)
    }

    /**
     * build() calls this only under the write lock, after the bitmap has been flushed.
     */
    override fun updateValidDataRuleMetadata() {
        rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            val cube = rebuildCubeWorkspace.metadata
            val ruleName = rebuildCommandInfo.name
            ValidDataRuleMetadataCommand.updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, rebuildCommandInfo, context)
        }
    }
}
