/*
 * Describes the whole OLAP workspace: its root path and every cube in metadata with id, name and
 * whether it is loaded.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class DBStructureFunctionExecutor : IFunctionExecutor {
    override val name = "getDBStructure"
    override val description = Res.dBStructureFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, false).addResult(FunctionInfo.ResultItem("structure", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // A set of loaded cube ids makes each cube's check one lookup; a cube in metadata but not
        // loaded gets loaded false.
        val loaded = olapWorkspace.loadedWorkspaces.map { it.cubeId }.toSet()
        val bag = PropertyBag()
        bag["structure"] = toJson(mapOf(
                "rootPath" to olapWorkspace.rootPath,
                "cubes" to olapWorkspace.metadata.cubes.map { mapOf("id" to it.id, "name" to it.name, "loaded" to (it.id in loaded)) }))
        return bag
    }
}
