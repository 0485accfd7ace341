/*
 * Handles metadata commands on a cube's valid-data rules. It drops or repairs whole rules itself
 * and passes deeper targets to the valid-set commands. execute first classifies the owner unique
 * name by its dot-separated depth, then routes to drop, repair or a delegate command. Rule edits
 * change the cube builder of a metadata writer context and save it, while a cube with stored rows
 * is instead handed to ValidDataRuleReBuilder. Removing the last rule, or repairing with no items,
 * clears every rule, runs the invalid-data bitmap cleaner and calls onMetadataUpdated.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.ValidDataRuleMetadataItem
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.builds.ValidDataRuleBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapCleaner
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Built per request from the parsed command info and the target cube's workspace; it keeps no
 * state of its own between calls.
 */
class ValidDataRuleMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val cubeWorkspace: CubeWorkspace
) {

    /**
     * Returns null for a drop or repair of a whole rule, and whatever the delegate returns for
     * deeper targets. At rule level, any action other than drop or repair raises CommonException_7
     * with that action.
     */
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.ValidDataRule)
        val actionType = parseExecuteActionType()
        return when (actionType) {
            ValidDataRuleActionType.ValidRule -> {    //如这种格式:ValidRule对象
                StringValidator.validateOwnerUniqueName(
                    cubeWorkspace.metadata,
                    metadataCmdInfo.ownerUniqueName,
                    metadataType = MetadataTypes.ValidDataRule
                )
                when (metadataCmdInfo.action) {
                    CommandTypes.drop -> {
                        drop()
                    }
                    CommandTypes.repair -> {
                        repair()
                    }
                    else->{
                        throw Res.getRuntimeException(
                            Res.CommonException_7,
                            metadataCmdInfo.action
                        )
                    }
                }
                null
            }
            ValidDataRuleActionType.ValidSet -> {    //如这种格式:ValidRule对象.ValidSet
                ValidSetMetadataCommand(metadataCmdInfo, cubeWorkspace).execute()
            }

            else->{ //如这种格式:ValidRule对象.ValidSet.ValidSetDim对象
                // Reached for both ValidSetDim and ValidSetFilterItem, so the parsed type is
                // passed on to the shared delegate.
                ValidSetDimFilterMetadataCommand(metadataCmdInfo, cubeWorkspace,actionType).execute()
            }
        }
    }

    /**
     * When the named rule is the only one, the check below has already cleared everything and
     * nothing more happens here. Otherwise a cube without rows is edited in place, and a cube with
     * rows goes to ValidDataRuleReBuilder, which starts after the write lock is released.
     */
    private fun drop() {
        val ruleName = metadataCmdInfo.name
        if (isDropValidRuleContinue(ruleName)) {
            // Starts true so that any path not taking the empty-cube shortcut falls through to the
            // rebuild.
            var isNeedRebuild=true
            cubeWorkspace.metadataLock.enterWrite {
                val cube = cubeWorkspace.metadata
                cubeWorkspace.metadataStorage.createWriterContext().use { context->
                    val cubeBuilder = context.cubeBuilder
                    // With no stored rows there is no data to revalidate, so editing the metadata
                    // is enough. With rows, dropping a whole rule can change the validity of any row,
                    // so no partition can be skipped and the rebuild below runs.
                    if (cubeWorkspace.rowCount == 0L) {
                        updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, metadataCmdInfo, context)
                        isNeedRebuild = false
                    }
                }
                // Runs after use has closed the writer context but still inside the write lock,
                // and only when the metadata was edited in place.
                if(!isNeedRebuild)
                     cubeWorkspace.onMetadataUpdated()
            }
            if(isNeedRebuild)
                ValidDataRuleReBuilder(cubeWorkspace, metadataCmdInfo).build()
        }
    }

    /**
     * Returns true when the drop must still be carried out, and an unknown name raises
     * ValidDataRuleMetadataCommandException_3. If the named rule is the only one, all rules are
     * cleared now and false is returned. For example, rules {A} with drop A clears A here, while
     * rules {A, B} with drop A returns true.
     */
    private fun isDropValidRuleContinue(ruleName:String):Boolean{
        return cubeWorkspace.metadataLock.enterWrite {
            val validRules = cubeWorkspace.metadata.validDataRules
            val existRule = validRules.tryGet(ruleName)
            if(existRule == null) {
                throw Res.getRuntimeException(
                    Res.ValidDataRuleMetadataCommandException_3,
                    ruleName
                )
            }
            else{
                if(validRules.count == 1){
                    cleanInvalidDataBitmap()
                    false
                } else {
                    true
                }
            }
        }
    }

    /**
     * Repair replaces the whole rule set with the command items. When it goes ahead it always
     * rebuilds, even for a cube with no rows.
     */
    private fun  repair(){
        if(isRepairContinue()) {
            ValidDataRuleReBuilder(cubeWorkspace, metadataCmdInfo).build()
        }
    }

    /**
     * No rules and no items is a no-op. Existing rules with no items clear every rule and the
     * bitmap. Any items mean a rebuild is needed, so it returns true.
     */
    private fun isRepairContinue():Boolean{
        return cubeWorkspace.metadataLock.enterWrite {
            val beforeCount = cubeWorkspace.metadata.validDataRules.count
            if (beforeCount == 0 && metadataCmdInfo.items.size == 0) {
                return@enterWrite false
            } else if (metadataCmdInfo.items.size == 0) {
                cleanInvalidDataBitmap()
                return@enterWrite false
            }
            return@enterWrite true
        }

    }

    /**
     * Classifies the target by how many dot-separated parts the owner unique name has. With no dot
     * it names a rule. With dots, the first part must equal the cube's name and the second must
     * pass StringValidator. Two parts give ValidSet, e.g. "Sales.R1". Three parts give ValidSetDim
     * when the command has a name and no items, or ValidSetFilterItem when it has items and an
     * empty name. More parts raise NotSupportedException.
     */
    private fun parseExecuteActionType():ValidDataRuleActionType{
        val uniqueName = metadataCmdInfo.ownerUniqueName
        val type:ValidDataRuleActionType
        if (uniqueName.indexOf('.') == -1) {    //如这种格式:ValidRule对象
            StringValidator.validateOwnerUniqueName(
                cubeWorkspace.metadata,
                metadataCmdInfo.ownerUniqueName,
                MetadataTypes.ValidDataRule
            )
            type = ValidDataRuleActionType.ValidRule;
        } else {
            val splitArray = uniqueName.split('.');
            require(splitArray.size >= 2);
            val cubeName = splitArray[0];
            val ruleName = splitArray[1];
            StringValidator.validate(cubeName);
            require(cubeWorkspace.metadata.name == cubeName);
            StringValidator.validate(ruleName);
            type = if (splitArray.size == 2) {
                ValidDataRuleActionType.ValidSet;
            } else if (splitArray.size == 3) { //如这种格式:ValidRule对象.ValidSet.ValidSetDim对象
                val dimName = metadataCmdInfo.name;
                if (dimName.length > 0) {
                    StringValidator.validate(dimName);
                    require(metadataCmdInfo.items.isEmpty()) { "metadataCmdInfo.Items must be empty" };
                    ValidDataRuleActionType.ValidSetDim;
                } else {
                    require(metadataCmdInfo.items.isNotEmpty()) { "error,metadataCmdInfo.Items is empty" };
                    ValidDataRuleActionType.ValidSetFilterItem;
                }
            } else {
                throw NotSupportedException("not support validRuleLevel,split '.' too much");
            }
        }
        return type
    }

    /**
     * Removes every rule from the stored metadata, then runs the bitmap cleaner and notifies the
     * workspace. Names are first copied into a list, so removal never changes the collection being
     * iterated. Metadata is saved and the context closed before the cleaner runs.
     */
    private fun cleanInvalidDataBitmap(){
        cubeWorkspace.metadataStorage.createWriterContext().use { context->
            val cubeBuilder = context.cubeBuilder
            val removeRules = cubeBuilder.validDataRules.map { r -> r.name }
            for(element in removeRules){
                cubeBuilder.validDataRules.remove(element);
            }
            require(cubeBuilder.validDataRules.isEmpty())
            context.save()
        }
        InvalidDataBitmapCleaner(cubeWorkspace).clean()
        cubeWorkspace.onMetadataUpdated()
    }


    companion object {

        /**
         * 解析校验方案的有效数据集
         */
        fun parseValidDataRule(
            cubeBuilder: CubeBuilder,
            cube: Cube,
            ruleName: String
        ): Map<Dimension, Array<Member>> {
            // Unions the filter items of every valid set in the rule per dimension name. For
            // example, set 1 with Period {"3","5"} and set 2 with Period {"5","7"} give Period
            // {"3","5","7"}. transform then resolves these strings to members.
            val map = HashMap<String, HashSet<String>>()//维度,Set<有效数据>
            // An unknown rule yields an empty map, which skips no partition.
            val rule = cubeBuilder.validDataRules.tryGet(ruleName) ?: return HashMap()
            // validSets is read through DefaultValidDataRuleBuilder, so a rule of any other
            // builder type makes this cast throw ClassCastException.
            val builder = rule as DefaultValidDataRuleBuilder
            for (item in builder.validSets) {
                for (c in item.filterItems) {
                    val dim = c.dimension
                    val members = map[dim]
                    if (members != null)
                        members.addAll(c.members)
                    else
                        map[c.dimension] = c.members.toHashSet()
                }
            }
            return transform(cube, map)
        }

        /**
         * 转换维度和有效数据
         */
        fun transform(
            cube: Cube,
            dimMemberMap: Map<String, HashSet<String>>
        ): Map<Dimension, Array<Member>> {
            // An empty input returns a new empty map without reading the cube.
            if (dimMemberMap.isEmpty()) return HashMap()
            val realMap = HashMap<Dimension, Array<Member>>()
            for (item in dimMemberMap) {
                val dim = item.key
                val members = item.value
                val dimension = cube.dimensions[dim];
                // Keeps the dimension's members whose globalID, as a string, is in the set, in the
                // dimension's own member order. Strings that match no member are dropped, so a
                // dimension can map to an empty array.
                val ms = dimension.members
                    .filter { m->members.contains(m.globalID.toString())}
                    .toTypedArray()
                realMap[dimension] = ms
            }
            return realMap
        }

        /**
         * 创建或合并校验方案
         */
        fun createOrMergeValidDataRule(
            cube: Cube,

            cubeBuilder: CubeBuilder,
            metadataCmdInfo: MetadataCommandInfo,
            item: ValidDataRuleMetadataItem,

            isMerge: Boolean
        ): ValidDataRuleBuilder {
            // Only DefaultValidDataRuleMetadataItem is accepted; any other item type raises
            // ValidDataRuleMetadataCommandException_1, naming the cube and the command. isMerge
            // chooses DefaultValidDataRuleBuilder.merge over create.
            if (item is DefaultValidDataRuleMetadataItem) {
                return if (isMerge) {
                    DefaultValidDataRuleBuilder.merge(
                        item,
                        cube,
                        cubeBuilder,
                        metadataCmdInfo
                    )
                } else {
                    DefaultValidDataRuleBuilder.create(
                        item,
                        cube,
                        cubeBuilder,
                        metadataCmdInfo
                    )
                }
            } else {
                throw Res.getRuntimeException(
                    Res.ValidDataRuleMetadataCommandException_1,
                    cubeBuilder.name,
                    metadataCmdInfo
                )
            }
        }


        /**
         * 删除有效数据验证方案
         */
        fun dropValidDataRule(
            cubeBuilder: CubeBuilder,
            ruleName: String
        ) {
            // A missing rule is a no-op. Removal compares names ignoring case, so every rule whose
            // name matches in any case is removed.
            val existRule = cubeBuilder.validDataRules.tryGet(ruleName)
            if (existRule != null) {
                cubeBuilder.validDataRules.removeIf { r -> r.name.equals(ruleName, ignoreCase = true) }
            }
        }

        /**
         * 修复有效数据验证方案
         */
        fun repairValidDataRule(
            cubeBuilder: CubeBuilder,
            cube: Cube,
            metadataInfo: MetadataCommandInfo
        ) {
            // Every new builder is created and validated against the cube before the removal loop
            // runs, so a bad item throws while the current rules are still in place.
            val rules = mutableListOf<ValidDataRuleBuilder>()
            for (item in metadataInfo.items) {
                if (item is ValidDataRuleMetadataItem) {
                    val ruleName = item.name
                    StringValidator.validate(ruleName)
                    val builder =
                        createOrMergeValidDataRule(cube, cubeBuilder, metadataInfo, item, false)
                    builder.validate(cube)//验证是否合法
                    rules.add(builder)
                } else {
                    throw Res.getRuntimeException(
                        Res.ValidDataRuleMetadataCommandException_1,
                        cubeBuilder.name,
                        metadataInfo
                    )
                }
            }
            // Repair is a full replacement: every current rule is removed by name, then the new
            // list is added. For example, rules {A, B} with items {B, C} end as {B, C}, and empty
            // items would leave no rules.
            val removeRules = cubeBuilder.validDataRules.map { r -> r.name }
            for(ruleName in removeRules){
                cubeBuilder.validDataRules.removeIf { r -> r.name.equals(ruleName, ignoreCase = true) }
            }
            require(cubeBuilder.validDataRules.size == 0)
            cubeBuilder.validDataRules.addAll(rules)
        }

        /**
         * 更新元数据
         */
        fun updateValidDataRuleMetadata(
            cubeBuilder: CubeBuilder,
            cube: Cube,
            ruleName: String,
            commandInfo: MetadataCommandInfo,
            context: IMetadataWriterContext
        ) {
            // save runs only after the chosen edit finishes without throwing. Other actions throw
            // before anything is saved.
            when (commandInfo.action) {
                CommandTypes.drop -> {
                    dropValidDataRule(cubeBuilder, ruleName)
                }
                CommandTypes.repair -> {
                    repairValidDataRule(cubeBuilder, cube, commandInfo)
                }
                else->{
                    throw Res.getRuntimeException(
                        Res.CommonException_7,
                        commandInfo.action
                    )
                }
            }
            context.save()
        }


    }

}
