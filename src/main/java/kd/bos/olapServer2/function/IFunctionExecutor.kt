package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * A server function called by name; `cubeWorkspace` is null when it is called on the whole OLAP workspace.
 */
internal interface IFunctionExecutor {
    val name: String
    val description: String
    val functionInfo: FunctionInfo
    fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag
}
