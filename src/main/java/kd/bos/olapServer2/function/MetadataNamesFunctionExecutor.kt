/*
 * Returns a JSON list of names chosen by the "type" parameter: cubes, a cube's dimensions, one
 * dimension's members, or valid-data rules.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * Names of the cubes (no cube needed), or of a cube's dimensions, members of one dimension, or valid-data rules.
 */
internal class MetadataNamesFunctionExecutor : IFunctionExecutor {
    override val name = "getMetadataNames"
    override val description = Res.metadataNamesFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, true)
                .addParameter(FunctionInfo.ParameterItem("type", Res.metadataNamesFunctionExecutorParam_1))
                .addParameter(FunctionInfo.ParameterItem("dimension", Res.metadataNamesFunctionExecutorParam_2))
                .addResult(FunctionInfo.ResultItem("names", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val type = parameters["type"]
        // The type is compared in lower case, so "ValidDataRule" and "validdatarule" both work;
        // every type but cube throws when no cube is given.
        val names = when (type.lowercase()) {
            "cube" -> olapWorkspace.metadata.cubes.map { it.name }
            "dimension" -> requireCube(cubeWorkspace).metadata.dimensions.map { it.name }
            "member" -> requireCube(cubeWorkspace).metadata.dimensions[parameters["dimension"]].members.map { it.name }
            "validdatarule" -> requireCube(cubeWorkspace).metadata.validDataRules.map { it.name }
            else -> throw Res.getNotSupportedException(Res.metadataNamesFunctionExecutorException_1, type)
        }
        val bag = PropertyBag()
        bag["names"] = toJson(names)
        return bag
    }
}
