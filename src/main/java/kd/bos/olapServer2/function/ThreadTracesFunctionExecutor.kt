/*
 * Dumps the stack traces of live JVM threads whose names start with the "name" parameter, sorted
 * by thread name, as JSON.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class ThreadTracesFunctionExecutor : IFunctionExecutor {
    override val name = "getThreadTraces"
    override val description = Res.threadTracesFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, false)
                .addParameter(FunctionInfo.ParameterItem("name", Res.threadTracesFunctionExecutorParam_1))
                .addResult(FunctionInfo.ResultItem("traces", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val prefix = parameters["name"]
        // An empty prefix matches every thread; pool threads named like "load-3" are picked by
        // "load-".
        val traces = Thread.getAllStackTraces().filterKeys { it.name.startsWith(prefix) }.entries.sortedBy { it.key.name }
        val bag = PropertyBag()
        // Each frame is kept as its toString text; state is read apart from the stack snapshot, so
        // the two may come from slightly different moments.
        bag["traces"] = toJson(traces.map { (thread, stack) ->
            mapOf("name" to thread.name, "state" to thread.state.name, "stack" to stack.map { it.toString() })
        })
        return bag
    }
}
