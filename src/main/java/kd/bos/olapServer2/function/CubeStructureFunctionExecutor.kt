/*
 * Returns one cube's metadata as a single JSON object: its name, dimensions with position and
 * member count, measures with data type name, partition dimensions and valid-data rule names.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class CubeStructureFunctionExecutor : IFunctionExecutor {
    override val name = "getCubeStructure"
    override val description = Res.cubeStructureFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false, true).addResult(FunctionInfo.ResultItem("structure", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // Throws when called without a cube.
        val cube = requireCube(cubeWorkspace).metadata
        val bag = PropertyBag()
        // Each list keeps the metadata's own iteration order, and partitionDimensions is written
        // whatever enabledPartition says.
        bag["structure"] = toJson(mapOf(
                "name" to cube.name,
                "dimensions" to cube.dimensions.map { mapOf("name" to it.name, "position" to it.position, "memberCount" to it.members.count) },
                "measures" to cube.measures.map { mapOf("name" to it.name, "dataType" to it.dataType.name) },
                "partitionDimensions" to cube.partition.partitionDimensions.map { it.name },
                "validDataRules" to cube.validDataRules.map { it.name }))
        return bag
    }
}
