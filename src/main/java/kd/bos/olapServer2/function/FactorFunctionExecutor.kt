/*
 * Reports the cube's total split count, summed over its partition workspaces, and its row count,
 * both as decimal strings.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * The cube's storage factors: the number of splits its storage units cut their columns into, and its row count.
 */
internal class FactorFunctionExecutor : IFunctionExecutor {
    override val name = "getFactor"
    override val description = Res.factorFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false, true)
                .addResult(FunctionInfo.ResultItem("splitCount", null, "int"))
                .addResult(FunctionInfo.ResultItem("rowCount", null, "int"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // Throws when called without a cube.
        val workspace = requireCube(cubeWorkspace)
        val bag = PropertyBag()
        // Sums over every partition workspace whether or not partitioning is enabled; e.g. two
        // units with 4 and 6 splits give "10".
        bag["splitCount"] = workspace.partitionWorkspaces.sumOf { it.resourcePool.splitCount }.toString()
        bag["rowCount"] = workspace.rowCount.toString()
        return bag
    }
}
