/*
 * Reports whether a valid-data rule, one of its valid sets, or one dimension filter inside a set
 * exists in a cube's metadata, and can list what lies below that item. execute reads the dotted
 * path parameter, and parseValidRuleLevel turns it into a level plus its name segments. The branch
 * for that level then fills a result bag, in which the exist key is present only when the item is
 * found. Child lists are written as JSON-style arrays: plain quoted names built by the shared
 * buildIteratorString, or dimension/value objects for a valid set.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.DefaultValidDataRule
import kd.bos.olapServer2.metadata.XValidSet
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class ValidDataRulesMetadataFunctionExecutor : IFunctionExecutor {

    override val name: String
        get() = "getValidDataRulesMetadata"

    override val description: String
        get() = Res.validDataRulesMetadataFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val path = getPath(parameters)
        if(null==cubeWorkspace)
        {
            throw Res.getNullPointerException(Res.cubeWorkspaceNullException);
        }
        val propertyBag = PropertyBag()
        // Only the exact string "true" turns on child listing. Any other value, or no value,
        // leaves children unset at the cube and rule levels.
        val isReturnChild = getIsChildren(parameters)
        val metadata = cubeWorkspace.metadata
        val validDataRules = metadata.validDataRules
        val (first, second) = parseValidRuleLevel(path)
        when (first) {
            ValidRuleLevel.Cube -> {
                // parseValidRuleLevel returns an empty array for this level, so this check holds
                // for every path that reaches here.
                require(second.isEmpty())
                setExist(propertyBag, validDataRules.count > 0)
                if (isReturnChild) {
                    setChildren(propertyBag, buildIteratorString(validDataRules.map { it.name }.iterator()))
                }
            }
            ValidRuleLevel.Rule -> {
                val ruleName = second[0]
                if (validDataRules.contains(ruleName)) {
                    setExist(propertyBag, true)
                    if (isReturnChild) {
                        // The rule is cast to DefaultValidDataRule to reach its valid sets.
                        val validRule = validDataRules[ruleName] as DefaultValidDataRule
                        val validSet = validRule.validSets
                        setChildren(propertyBag, buildIteratorString(validSet.map { it.name }.iterator()))
                    }
                } else {
                    setExist(propertyBag, false)
                }
            }
            ValidRuleLevel.ValidSet -> {
                val ruleName = second[0]
                var name = second[1]
                val r = validDataRules.tryGet(ruleName)
                if (r !== null) {
                    val rule = r as DefaultValidDataRule
                    val validSet = rule.validSets.tryGet(name)
                    if (validSet !== null) {
                        setExist(propertyBag, true)
                        // At this level, and at the dimension level, children is written whenever
                        // the item exists, whatever the children parameter says.
                        setChildren(propertyBag, buildValidSetChildren(validSet))
                    } else {
                        setExist(propertyBag, false)
                    }
                } else {
                    setExist(propertyBag, false)
                }

            }
            ValidRuleLevel.DimensionOrFilterItem -> {
                val ruleName = second[0]
                var name = second[1]
                var dimName = second[2]
                val r = validDataRules.tryGet(ruleName)
                // exist is cleared first, so every path below that finds nothing reports not
                // found.
                setExist(propertyBag, false)
                if (r !== null) {
                    val rule = r as DefaultValidDataRule
                    val validSet = rule.validSets.tryGet(name)
                    if (validSet !== null) {
                        var filterItems = validSet.filterItems
                        // Dimension names are matched ignoring case, so a segment dimension1 finds
                        // the filter on Dimension1. With no match the method returns at once,
                        // leaving exist absent.
                        val filterItem = filterItems.firstOrNull { t -> t.dimension.name.equals(dimName, true) }
                                ?: return propertyBag

                        setExist(propertyBag, true)
                        setChildren(propertyBag, buildIteratorString(filterItem.members.map { m -> m.name }.iterator()))
                    }

                }
            }
        }

        return propertyBag
    }

    private fun getPath(bag: ImmutablePropertyBag) = bag["path"]

    private fun getIsChildren(bag: ImmutablePropertyBag): Boolean {
        return bag["children"] == "true"
    }

    private fun getExist(bag: PropertyBag): Boolean {
        return bag["exist"] == "true"
    }

    /**
     * false removes the key instead of storing "false", so the absence of exist is what means not
     * found.
     */
    private fun setExist(bag: PropertyBag, value: Boolean) {
        if (value) {
            bag["exist"] = "true"
        } else {
            bag.remove("exist")
        }
    }

    private fun getChildren(bag: PropertyBag): String? {
        return bag["children"]
    }

    private fun setChildren(bag: PropertyBag, value: String) {
        bag["children"] = value
    }

    /**
     * For example, a set with filters on two dimensions gives [{...},{...}]. The comma is skipped
     * after the last index, and a set with no filters gives [].
     */
    private fun buildValidSetChildren(xValidSet: XValidSet): String {
        val sb = StringBuilder()
        sb.append("[")
        xValidSet.filterItems.forEachIndexed { i, filterItem ->
            sb.append(filterItem.toDimensionFilter().toJsonData())
            if (i != xValidSet.filterItems.count - 1) {
                sb.append(",")
            }
        }
        sb.append("]")
        return sb.toString()
    }

    private fun DimensionFilter.toJsonData(): String {
        // joinToString uses its default ", " separator, so two members give "values":[m1, m2],
        // where each item is what toJsonDataMemberNames returns.
        val memberNames = this.toTypedArray().joinToString { t -> t.toJsonDataMemberNames() }
        return "{\"name\":\"${this.dimension.name}\",\"values\":[$memberNames]}"
    }

    /**
     *
     * 检查规则的等级
     */
    private fun parseValidRuleLevel(path: String): Pair<ValidRuleLevel, Array<String>> {
        if (path.isEmpty()) {
            //属于 cube 级别 ，如__ValidDataRules__
            return Pair(ValidRuleLevel.Cube, arrayOf())
        } else if (path.indexOf(".") == -1) {
            //属于 规则 级别，如:__ValidDataRule1__
            return Pair(ValidRuleLevel.Rule, arrayOf(path))
        } else {
            //属于 验证集 级别，如:__ValidDataRule1__.@validate1@
            //属于 过滤条件组级别，如:__ValidDataRule1__.@validate1@.@Dimension1@
            val split = path.split('.').toTypedArray()
            // Once the path holds a dot, the split has at least two parts. Even "R1." gives [R1,
            // ""], which is then read as a valid set with an empty name.
            require(split.size >= 2)

            // For example, "R1.S1" becomes ValidSet with [R1, S1], and "R1.S1.D1" becomes
            // DimensionOrFilterItem. A path with four or more segments, such as "a.b.c.d", throws
            // NotSupportedException.
            return if (split.size == 2) {
                Pair(ValidRuleLevel.ValidSet, split)
            } else if (split.size == 3) {
                Pair(ValidRuleLevel.DimensionOrFilterItem, split)
            } else {
                throw NotSupportedException("not support validRuleLevel,split '@' too much")
            }
        }
    }

    private enum class ValidRuleLevel {
        Cube,
        Rule,
        ValidSet,
        DimensionOrFilterItem
    }

    /**
     * The builder and index are reused across calls. Both are reset at the end of each build so
     * the next list starts empty; one build at a time, as the function manager shares this executor.
     */
    private val sb = StringBuilder()
    private var index = 0
    @Synchronized
    private fun buildIteratorString(iterator: Iterator<String>): String {
        sb.append("[")
        while (iterator.hasNext()) {
            // index counts the items appended during this call, so a comma goes before every item
            // except the first.
            if (index > 0) {
                sb.append(",")
            }
            sb.append("\"" + iterator.next() + "\"")
            ++index;
        }
        index = 0
        sb.append("]")
        var s = sb.toString()
        sb.setLength(0)
        // For example, the names a and b give ["a","b"], and no names give [].
        return s.trimEnd()
    }


    /**
     * A new FunctionInfo is built on each read. path is the dotted rule path and children is a
     * bool flag. The results are the exist flag and the children string.
     */
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false, true).addParameter(
                FunctionInfo.ParameterItem("path", Res.validDataRulesMetadataFunctionExecutorParam_1)
        ).addParameter(
                FunctionInfo.ParameterItem("children", Res.validDataRulesMetadataFunctionExecutorParam_2, "bool")
        ).addResult(
                FunctionInfo.ResultItem("exist", null, "bool")
        ).addResult(
                FunctionInfo.ResultItem("children", null, "string")
        )
}
