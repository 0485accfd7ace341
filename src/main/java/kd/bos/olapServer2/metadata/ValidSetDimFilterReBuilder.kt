/*
 * Handles drop commands that remove a dimension or a filter item from a validation set of a
 * validation data rule. collectVersionInfo reads the rule resource version, then, inside one
 * writer context, parses the drop into affected dimension members, applies the drop to the cube
 * builder and builds a temporary cube. A ValidDataRuleUpdateEvent is invoked only when members
 * were affected. The version, temporary cube, row count and the event's skip partitions are
 * returned together as ValidDataRuleVersionInfo. The bitmap methods hand the temporary cube
 * straight to the writer, and updateValidDataRuleMetadata writes the rule metadata in a second
 * writer context.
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
 * 校验规则：集合过滤器项与维度关联项重建
 */
class ValidSetDimFilterReBuilder(
    cubeWorkspace: CubeWorkspace,
    private val rebuildCommandInfo: MetadataCommandInfo,
    private val actionType: ValidDataRuleActionType,
    private val ruleName: String,
    private val validSetName: String
) : ValidDataRuleAbstractReBuilder(cubeWorkspace) {

    /**
     * Any other metadata type or action makes construction fail with IllegalArgumentException, so
     * the branches below only ever handle drops.
     */
    init {
        require(rebuildCommandInfo.metadataType == MetadataTypes.ValidDataRule && rebuildCommandInfo.action == CommandTypes.drop)// 只处理校验规则的删除命令
    }

    /**
     * 构建临时cube，维度成员有变化时触发校验规则更新事件
     */
    override fun collectVersionInfo(): ValidDataRuleAbstractReBuilder.ValidDataRuleVersionInfo {
        val metadata = rebuildCubeWorkspace.metadata
        // Read before the writer context is opened, so the returned version is the one the rule
        // had before this drop.
        val validDataRuleResourceVersion = metadata.validDataRules.validDataRuleResourceVersion
        val (tmpCube, dimMemberMap) = rebuildCubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder

            // Only these two action types are accepted; any other value throws the common
            // exception carrying the command's action. Each branch parses before it applies the
            // drop to the builder, and it keeps only the second element of the parsed pair as the
            // dimension-member map.
            val retainAndRemoveItems = when (actionType) {
                ValidDataRuleActionType.ValidSetDim -> {
                    val retainAndRemoveItems = ValidSetDimFilterMetadataCommand.parseDropValidSetDim(metadata, ruleName, validSetName, rebuildCommandInfo)
                    ValidSetDimFilterMetadataCommand.dropValidSetDim(cubeBuilder, metadata, ruleName, validSetName, rebuildCommandInfo)// 重建元数据
                    retainAndRemoveItems.second
                }
                ValidDataRuleActionType.ValidSetFilterItem -> {
                    val retainAndRemoveItems = ValidSetDimFilterMetadataCommand.parseDropValidSetDimFilterItem(metadata, ruleName, validSetName, rebuildCommandInfo)
                    ValidSetDimFilterMetadataCommand.dropValidSetDimFilterItem(cubeBuilder, metadata, ruleName, validSetName, rebuildCommandInfo)// 重建元数据
                    retainAndRemoveItems.second
                }
                else -> throw Res.getRuntimeException(Res.CommonException_7, rebuildCommandInfo.action)
            }
            // The cube is built inside use, while the writer context is still open.
            Pair(cubeBuilder.build(), retainAndRemoveItems)
        }
        // The event is created even when it is not fired, because its skipPartitions is passed on
        // below.
        val validDataRuleUpdateEvent = ValidDataRuleUpdateEvent(rebuildCubeWorkspace.metadata, dimMemberMap)
        // An empty map means no dimension members changed, so no event runs.
        if (dimMemberMap.isNotEmpty()) {
            rebuildCubeWorkspace.metadataStorage.invokeEvent(validDataRuleUpdateEvent)
        }

        // skipPartitions comes from the event after it may have run; unfired, it skips no partition.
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
            // Runs in a fresh writer context, separate from the one that built the temporary cube,
            // and passes the action type through.
            ValidSetDimFilterMetadataCommand.updateValidDataRuleMetadata(cubeBuilder, metadata, ruleName, validSetName, rebuildCommandInfo, actionType, context)
        }
    }
}
