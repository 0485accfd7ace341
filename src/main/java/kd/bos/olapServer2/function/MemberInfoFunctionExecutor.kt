/*
 * Finds one member by dimension name and member name in the cube's metadata and returns its name
 * and globalID.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class MemberInfoFunctionExecutor : IFunctionExecutor {
    override val name = "getMemberInfo"
    override val description = Res.memberInfoFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false, true)
                .addParameter(FunctionInfo.ParameterItem("dimension", Res.memberInfoFunctionExecutorParam_1))
                .addParameter(FunctionInfo.ParameterItem("member", Res.memberInfoFunctionExecutorParam_2))
                .addResult(FunctionInfo.ResultItem("exist", null, "bool"))
                .addResult(FunctionInfo.ResultItem("name", null, "string"))
                .addResult(FunctionInfo.ResultItem("globalID", null, "int"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // Throws when called without a cube.
        val cube = requireCube(cubeWorkspace).metadata
        // Either lookup may miss, and a missing dimension or a missing member both leave exist
        // absent with no other keys.
        val member = cube.dimensions.tryGet(parameters["dimension"])?.members?.tryGet(parameters["member"])
        val bag = PropertyBag()
        bag.setFlag("exist", member != null)
        if (member != null) {
            bag["name"] = member.name
            // The same globalID rows hold as member keys per dimension, written as a decimal
            // string.
            bag["globalID"] = member.globalID.toString()
        }
        return bag
    }
}
