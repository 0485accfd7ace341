/*
 * Reports the cube's partition setup: whether it is on, its partition dimensions, and each
 * partition's row count as JSON.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * A cube without partitions has "enabled" absent and no partitions.
 */
internal class PartitionFunctionExecutor : IFunctionExecutor {
    override val name = "getPartitionInfo"
    override val description = Res.partitionFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false, true)
                .addResult(FunctionInfo.ResultItem("enabled", null, "bool"))
                .addResult(FunctionInfo.ResultItem("dimensions", null, "string"))
                .addResult(FunctionInfo.ResultItem("partitions", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // Throws when called without a cube.
        val workspace = requireCube(cubeWorkspace)
        val cube = workspace.metadata
        val bag = PropertyBag()
        bag.setFlag("enabled", cube.enabledPartition)
        // Written even when partitioning is off, so dimensions may be non-empty beside an empty
        // partitions list.
        bag["dimensions"] = toJson(cube.partition.partitionDimensions.map { it.name })
        val partitions = if (cube.enabledPartition) workspace.partitionWorkspaces else emptyList()
        // Position is the index in partitionWorkspaces; e.g. units of 10 and 0 rows give
        // [{"position":0,"rowCount":10},{"position":1,"rowCount":0}].
        bag["partitions"] = toJson(partitions.mapIndexed { i, p -> mapOf("position" to i, "rowCount" to p.rowCount) })
        return bag
    }
}
