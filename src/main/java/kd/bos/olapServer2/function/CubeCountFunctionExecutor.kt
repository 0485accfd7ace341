/*
 * Returns the number of cubes in the OLAP workspace metadata as a decimal string under "count".
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class CubeCountFunctionExecutor : IFunctionExecutor {
    override val name = "getCubeCount"
    override val description = Res.cubeCountFunctionExecutorDescription
    /**
     * Server-level only; the cube argument and the parameters are ignored.
     */
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, false).addResult(FunctionInfo.ResultItem("count", null, "int"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val bag = PropertyBag()
        // Counts the cubes in metadata, loaded or not.
        bag["count"] = olapWorkspace.metadata.cubes.count.toString()
        return bag
    }
}
