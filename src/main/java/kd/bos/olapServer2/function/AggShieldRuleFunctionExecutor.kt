/*
 * Reports how many rows the cube's valid-data rules shield from aggregation, as a cube total plus
 * a per-partition breakdown when partitioning is on, with the rule names as JSON.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * The valid-data rules shield the rows they find invalid from aggregation; the rows each storage unit
 * shields are those set in its "invalid" bitmap.
 */
internal class AggShieldRuleFunctionExecutor : IFunctionExecutor {
    override val name = "getAggShieldRules"
    override val description = Res.aggShieldRuleFunctionExecutorDescription
    /**
     * Cube-level only, and a new FunctionInfo is built on every read.
     */
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false, true)
                .addResult(FunctionInfo.ResultItem("rules", null, "string"))
                .addResult(FunctionInfo.ResultItem("shieldedRowCount", null, "int"))
                .addResult(FunctionInfo.ResultItem("partitions", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // Throws when called without a cube.
        val workspace = requireCube(cubeWorkspace)
        // One count per partition workspace, in list order.
        val counts = workspace.partitionWorkspaces.map { it.resourcePool.getNamedMinBitmapCount("invalid") }
        val bag = PropertyBag()
        bag["rules"] = toJson(workspace.metadata.validDataRules.map { it.name })
        bag["shieldedRowCount"] = counts.sum().toString()
        // Without partitioning the partitions list is empty, yet shieldedRowCount still sums every
        // count; e.g. counts [3, 5] give "8" and, when partitioning is on,
        // [{"position":0,"shieldedRowCount":3},{"position":1,"shieldedRowCount":5}].
        val partitions = if (workspace.metadata.enabledPartition) counts else emptyList()
        bag["partitions"] = toJson(partitions.mapIndexed { i, n -> mapOf("position" to i, "shieldedRowCount" to n) })
        return bag
    }
}
