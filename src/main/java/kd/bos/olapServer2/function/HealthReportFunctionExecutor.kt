/*
 * Returns the workspace's committed health reports as JSON, filtered by the "level" parameter and,
 * on a cube call, by target.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * The committed health reports, optionally of one level; with a cube, only the reports whose target is that cube.
 */
internal class HealthReportFunctionExecutor : IFunctionExecutor {
    override val name = "getHealthReports"
    override val description = Res.healthReportFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, true)
                .addParameter(FunctionInfo.ParameterItem("level", Res.healthReportFunctionExecutorParam_1))
                .addResult(FunctionInfo.ResultItem("reports", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // An empty level keeps every level; otherwise the report's level name must equal it
        // ignoring case.
        val level = parameters["level"]
        val reports = olapWorkspace.healthReports.reports.filter {
            (level.isEmpty() || it.level.name.equals(level, true)) &&
                    (cubeWorkspace == null || cubeWorkspace.metadata.name.equals(it.target, true))
        }
        val bag = PropertyBag()
        // Each report keeps id, target, message and level name, in the order healthReports.reports
        // gives.
        bag["reports"] = toJson(reports.map {
            mapOf("id" to it.id, "target" to it.target, "message" to it.message, "level" to it.level.name)
        })
        return bag
    }
}
