/*
 * Looks up one valid-data rule of the cube by the "name" parameter and, when it is a default rule,
 * returns its valid sets as JSON.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * One valid-data rule's valid sets, each with its filters in the shape getValidDataRulesMetadata uses:
 * [{"name":set,"filters":[{"name":dimension,"values":[member names]}]}].
 */
internal class DefaultValidDataRuleFunctionExecutor : IFunctionExecutor {
    override val name = "getDefaultValidDataRule"
    override val description = Res.defaultValidDataRuleFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false, true)
                .addParameter(FunctionInfo.ParameterItem("name", Res.defaultValidDataRuleFunctionExecutorParam_1))
                .addResult(FunctionInfo.ResultItem("exist", null, "bool"))
                .addResult(FunctionInfo.ResultItem("validSets", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // Throws when called without a cube.
        val rules = requireCube(cubeWorkspace).metadata.validDataRules
        // The safe cast means a rule that exists but is not a DefaultValidDataRule is reported
        // like a missing one: exist stays absent and validSets is not written.
        val rule = rules.tryGet(parameters["name"]) as? DefaultValidDataRule
        val bag = PropertyBag()
        bag.setFlag("exist", rule != null)
        if (rule != null) {
            // Sets and filters keep the order of rule.validSets and each set's filterItems; each
            // filter's dimension and member objects are reduced to their names.
            bag["validSets"] = toJson(rule.validSets.map { set ->
                mapOf("name" to set.name, "filters" to set.filterItems.map { f ->
                    mapOf("name" to f.dimension.name, "values" to f.members.map { it.name })
                })
            })
        }
        return bag
    }
}
