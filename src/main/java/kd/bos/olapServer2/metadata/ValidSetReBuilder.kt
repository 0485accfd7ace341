/*
 * Rebuilds a validation rule's metadata when one of its validation sets is altered, dropped or
 * repaired. collectVersionInfo reads the rule resource version first. Then, inside one writer
 * context, it parses the command into an affected dimension-member map, applies the change to the
 * cube builder and builds a temporary cube. ValidDataRuleUpdateEvent is invoked only when that map
 * is non-empty. The method returns the version, temporary cube, row count and the event's skip
 * partitions. The bitmap methods pass the temporary cube to the writer unchanged, and
 * updateValidDataRuleMetadata writes the final rule metadata in a separate writer context.
 */
package kd.bos.olapServer2.metadata

import java.util.BitSet

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.invalidData.IInvalidDataBitmapRefreshWriter
import kd.bos.olapServer2.tools.Res

/**
 * 校验规则：集合的修改、删除、修复重建
 */
class ValidSetReBuilder(cubeWorkspace: CubeWorkspace,
                        private val rebuildCommandInfo: MetadataCommandInfo,
                        private val ruleName: String)
    : ValidDataRuleAbstractReBuilder(cubeWorkspace)
{

    /**
     * 构建临时cube，维度成员有变化时触发校验规则更新事件
     */
    override fun collectVersionInfo(): ValidDataRuleAbstractReBuilder.ValidDataRuleVersionInfo {
        val metadata = rebuildCubeWorkspace.metadata
        // Captured before the rebuild, so the version info reflects the rule as it was before this
        // command.
        val validDataRuleResourceVersion = metadata.validDataRules.validDataRuleResourceVersion

        val (tmpCube, dimMemberMap) = rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder

            // 解析并重建元数据
            val retainAndRemoveItems = when(rebuildCommandInfo.action) {
                // No constructor check guards the action; it is checked only here, and anything
                // other than alter, drop or repair throws the common exception with that action.
                // Every branch parses before applying the change and keeps the second element of
                // the pair as the dimension-member map.
                CommandTypes.alter -> {
                    val retainAndRemoveItems = ValidSetMetadataCommand.parseAlterValidSet(cubeBuilder, metadata, ruleName, rebuildCommandInfo)
                    ValidSetMetadataCommand.alterValidSet(cubeBuilder, metadata, ruleName, rebuildCommandInfo)
                    retainAndRemoveItems.second
                }
                CommandTypes.drop -> {
                    // For drop the command name is the validation set name; for repair, its item's name.
                    val validSetName = rebuildCommandInfo.name
                    val retainAndRemoveItems = ValidSetMetadataCommand.parseDropValidSet(cubeBuilder, metadata, ruleName, rebuildCommandInfo)
                    ValidSetMetadataCommand.dropValidSet(cubeBuilder, metadata, ruleName, validSetName)
                    retainAndRemoveItems.second
                }
                CommandTypes.repair -> {
                    // Repair takes the set name from the first command item, so a command with no
                    // items fails here.
                    val validSetName = rebuildCommandInfo.items[0].name
                    val retainAndRemoveItems = ValidSetMetadataCommand.parseRepairValidSet(cubeBuilder, metadata, ruleName, rebuildCommandInfo)
                    ValidSetMetadataCommand.repairValidSet(cubeBuilder, metadata, ruleName, validSetName, rebuildCommandInfo)
                    retainAndRemoveItems.second
                }
                else -> throw Res.getRuntimeException(Res.CommonException_7, rebuildCommandInfo.action)
            }
            Pair(cubeBuilder.build(), retainAndRemoveItems)
        }

        val validDataRuleUpdateEvent = ValidDataRuleUpdateEvent(metadata, dimMemberMap)
        // With an empty map no dimension members changed and no event runs; the unfired event
        // still supplies skipPartitions below.
        if (dimMemberMap.isNotEmpty()) {
            rebuildCubeWorkspace.metadataStorage.invokeEvent(validDataRuleUpdateEvent)
        }

        return ValidDataRuleVersionInfo(validDataRuleResourceVersion, tmpCube, rebuildCubeWorkspace.rowCount, validDataRuleUpdateEvent.skipPartitions)
    }

    override fun setBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube, skipPartitions: BitSet) {
        writer.setBitMap(tmpCube, skipPartitions)
    }

    override fun refreshSetBitMap(writer: IInvalidDataBitmapRefreshWriter, tmpCube: Cube) {
        writer.refreshSetBitMap(tmpCube)
    }

    /**
     * 更新校验集合元数据
     */
    override fun updateValidDataRuleMetadata() {
        val metadata = rebuildCubeWorkspace.metadata
        rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            // Runs in a fresh writer context, separate from the one that built the temporary cube.
            ValidSetMetadataCommand.updateValidDataRuleMetadata(cubeBuilder, metadata, ruleName, rebuildCommandInfo, context)
        }
    }
}
