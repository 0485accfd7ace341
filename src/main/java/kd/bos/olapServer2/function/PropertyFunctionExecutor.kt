/*
 * Reads one property chosen by the "name" parameter from a fixed table, which holds the workspace
 * properties on a server call and the cube properties on a cube call.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * One named value the model holds: a cube's name, rowCount, enabledPartition, validDataRuleResourceVersion,
 * or without a cube the rootPath and cubeCount. Names are case-insensitive.
 */
internal class PropertyFunctionExecutor : IFunctionExecutor {
    override val name = "getProperty"
    override val description = Res.propertyFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, true)
                .addParameter(FunctionInfo.ParameterItem("name", Res.propertyFunctionExecutorParam_1))
                .addResult(FunctionInfo.ResultItem("exist", null, "bool"))
                .addResult(FunctionInfo.ResultItem("value", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // Values are lambdas, so only the matched property is computed; e.g. rowCount is read only
        // when asked for.
        val properties: Map<String, () -> Any> = if (cubeWorkspace == null) {
            mapOf("rootPath" to { olapWorkspace.rootPath }, "cubeCount" to { olapWorkspace.metadata.cubes.count })
        } else {
            val cube = cubeWorkspace.metadata
            mapOf("name" to { cube.name }, "rowCount" to { cubeWorkspace.rowCount },
                    "enabledPartition" to { cube.enabledPartition },
                    "validDataRuleResourceVersion" to { cube.validDataRules.validDataRuleResourceVersion })
        }
        // Searches at most four entries ignoring case; e.g. "ROWCOUNT" matches on a cube call but
        // not on a server call, where only rootPath and cubeCount exist.
        val property = properties.entries.firstOrNull { it.key.equals(parameters["name"], true) }
        val bag = PropertyBag()
        bag.setFlag("exist", property != null)
        // The value becomes text by toString, so enabledPartition gives "true" or "false", unlike
        // exist, whose false is written by removing the key.
        if (property != null) bag["value"] = property.value().toString()
        return bag
    }
}
