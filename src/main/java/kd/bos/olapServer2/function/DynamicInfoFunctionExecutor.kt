/*
 * Reports live figures. With a cube it gives the row count, partition count and rule resource
 * version; without one it gives the loaded cube names, heap use and processor count. The two
 * groups never appear together.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * Runtime state: of the cube when one is given, else of the server (loaded cubes, JVM memory, processors).
 */
internal class DynamicInfoFunctionExecutor : IFunctionExecutor {
    override val name = "getDynamicInfo"
    override val description = Res.dynamicInfoFunctionExecutorDescription
    /**
     * Callable both ways; the declared results are the union of both groups, and each call fills
     * only one of them.
     */
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, true)
                .addResult(FunctionInfo.ResultItem("rowCount", null, "int"))
                .addResult(FunctionInfo.ResultItem("partitionCount", null, "int"))
                .addResult(FunctionInfo.ResultItem("validDataRuleResourceVersion", null, "int"))
                .addResult(FunctionInfo.ResultItem("loadedCubes", null, "string"))
                .addResult(FunctionInfo.ResultItem("usedMemory", null, "int"))
                .addResult(FunctionInfo.ResultItem("maxMemory", null, "int"))
                .addResult(FunctionInfo.ResultItem("availableProcessors", null, "int"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val bag = PropertyBag()
        if (cubeWorkspace != null) {
            val cube = cubeWorkspace.metadata
            bag["rowCount"] = cubeWorkspace.rowCount.toString()
            // Partitioning off gives "0" whatever partitionWorkspaces holds.
            bag["partitionCount"] = (if (cube.enabledPartition) cubeWorkspace.partitionWorkspaces.size else 0).toString()
            bag["validDataRuleResourceVersion"] = cube.validDataRules.validDataRuleResourceVersion.toString()
        } else {
            val runtime = Runtime.getRuntime()
            // Names of loaded cubes only, in the order loadedWorkspaces gives.
            bag["loadedCubes"] = toJson(olapWorkspace.loadedWorkspaces.map { it.metadata.name })
            // Used heap is totalMemory minus freeMemory, in bytes; e.g. 512 MB allocated with 200
            // MB free gives 312 MB, written as "327155712".
            bag["usedMemory"] = (runtime.totalMemory() - runtime.freeMemory()).toString()
            // The heap limit the JVM will try to use, not the heap allocated now.
            bag["maxMemory"] = runtime.maxMemory().toString()
            // The top-level value is read once when its file is first loaded, so it does not
            // follow later changes.
            bag["availableProcessors"] = availableProcessors.toString()
        }
        return bag
    }
}
