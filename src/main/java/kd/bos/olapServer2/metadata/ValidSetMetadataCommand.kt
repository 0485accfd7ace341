/*
 * Applies alter, drop and repair commands to the valid sets of one valid data rule, then keeps the
 * invalid-data bitmap consistent with the result. execute dispatches by action to a method that
 * checks the command and passes a matching parse function to updateMetadataOrRebuild. Under the
 * metadata write lock and inside one writer context, that method takes one of three paths. It can
 * write the metadata and clear the bitmap, write only the metadata when an update event allows it,
 * or leave the work to ValidSetReBuilder after the lock is released. The companion functions edit
 * a CubeBuilder and are reached from both the parse step and the metadata write.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer2.dataSources.DefaultValidSetItem
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.builds.XDimensionFilterBuilder
import kd.bos.olapServer2.metadata.builds.XValidSetBuilder
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapCleaner
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Holds one parsed command and the workspace it acts on.
 */
class ValidSetMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val cubeWorkspace: CubeWorkspace
) {

    /**
     * Always returns null; any action other than alter, drop or repair throws the
     * CommonException_7 runtime exception carrying that action.
     */
    fun execute(): CellSet? {
        when(metadataCmdInfo.action){
            CommandTypes.alter -> alter()
            CommandTypes.drop -> drop()
            CommandTypes.repair -> repair()
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
        return null
    }

    private fun alter(){
        // The rule name is everything after the first dot of the owner name, e.g. "cube1.rule1"
        // gives "rule1" and "a.b.c" gives "b.c". A name with no dot fails here with an index
        // error. Alter does not check that the rule exists, since it can create the rule.
        val ruleName = metadataCmdInfo.ownerUniqueName.split('.',limit = 2)[1]
        // name must be empty
        require(metadataCmdInfo.name.isEmpty()) { "metadataCommandInfo name must be empty." }
        // Every item must be a DefaultValidSetItem, because the alter functions cast each item to
        // that type.
        metadataCmdInfo.items.forEach {
            if (it !is DefaultValidSetItem) {
                throw Res.getRuntimeException(Res.ValidSetMetadataCommandException_1)
            }
        }

        // An alter with no items changes nothing, so it returns before taking the lock.
        if(metadataCmdInfo.items.size == 0){
            return
        }

        updateMetadataOrRebuild(ruleName, ::parseAlterValidSet)
    }

    private fun drop(){
        // Unlike alter, drop needs the rule to exist in the current metadata; the command name is
        // the set to drop and no items may be sent.
        val ruleName = validate()
        val validSetName = metadataCmdInfo.name
        StringValidator.validate(validSetName)
        require(metadataCmdInfo.items.isEmpty())
        updateMetadataOrRebuild(ruleName, ::parseDropValidSet)
    }

    private fun repair(){
        // Repair uses the same rule check and needs exactly one item, whose name is the set to
        // rebuild and whose filters describe it.
        val ruleName = validRepairValidSet()
        updateMetadataOrRebuild(ruleName, ::parseRepairValidSet)
    }

    private fun validRepairValidSet():String{
        val ruleName = validate()

        require(metadataCmdInfo.items.size == 1)
        val validSetItem = metadataCmdInfo.items[0]
        val validSetName = validSetItem.name
        StringValidator.validate(validSetName)

        metadataCmdInfo.items.forEach {
            if (it !is DefaultValidSetItem) {
                throw Res.getRuntimeException(Res.ValidSetMetadataCommandException_1)
            }
        }
        return ruleName
    }

    /**
     * Derives the rule name the same way alter does and throws if the current cube metadata has no
     * rule of that name.
     */
    private fun validate():String{
        val ownerUniqueName = metadataCmdInfo.ownerUniqueName
        val ruleName = ownerUniqueName.split('.',limit = 2)[1]
        cubeWorkspace.metadata.validDataRules.tryGet(ruleName) ?: throw RuntimeException("不存在名称为$ruleName"+"的规则")
        return ruleName
    }

    /**
     * On a cube with rows, the parse function's first value says whether the bitmap can simply be
     * cleared, and its second lists the members touched per dimension; an empty map leads to a
     * full rebuild.
     */
    private fun updateMetadataOrRebuild(ruleName: String,
        parseDimMemberMap: (CubeBuilder, Cube, String, MetadataCommandInfo) -> Pair<Boolean, Map<Dimension, Array<Member>>>) {
        // Starts true, so every path that does not settle the change with a metadata update falls
        // through to the rebuild below.
        var isNeedRebuild = true
        // Reading the metadata, editing and saving it, and calling onMetadataUpdated all run
        // inside this write lock.
        cubeWorkspace.metadataLock.enterWrite {
            val cube = cubeWorkspace.metadata
            cubeWorkspace.metadataStorage.createWriterContext().use { context ->
                val cubeBuilder = context.cubeBuilder
                // an empty cube only needs its metadata updated and the invalid-data bitmap cleared
                if (cubeWorkspace.rowCount == 0L) {
                    updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, metadataCmdInfo, context)
                    InvalidDataBitmapCleaner(cubeWorkspace).clean()
                    isNeedRebuild = false
                } else {
                    // The parse function may already edit cubeBuilder, as parseAlterValidSet
                    // merges or adds the rule, before any update below.
                    val (canClean, dimMemberMap) = parseDimMemberMap(cubeBuilder, cube, ruleName, metadataCmdInfo)
                    // Only parseDropValidSet can return true, and only when the cube's single rule
                    // loses its single set; no rule is then left, which the require below checks.
                    if (canClean) {
                        updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, metadataCmdInfo, context)
                        require(cubeBuilder.validDataRules.size == 0) { "error,after clean rule size must be zero." }
                        InvalidDataBitmapCleaner(cubeWorkspace).clean()
                        isNeedRebuild = false
                    } else {
                        // An empty map skips the event and leads to a rebuild. This happens for
                        // every repair, for an alter that creates the rule or reuses a set name,
                        // and for dropping a rule's last set while other rules remain.
                        if (dimMemberMap.isNotEmpty()) {
                            val event = ValidDataRuleUpdateEvent(cube, dimMemberMap)
                            cubeWorkspace.metadataStorage.invokeEvent(event)
                            // Only if the event comes back with onlyUpdateMetadata set is the
                            // metadata written without a rebuild; otherwise isNeedRebuild stays
                            // true.
                            if (event.onlyUpdateMetadata) {
                                updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, metadataCmdInfo, context)
                                isNeedRebuild = false
                            }
                        }
                    }
                }
            }
            // Only the paths that settled the change here notify the workspace; the rebuild path
            // runs after the lock is released.
            if (!isNeedRebuild) {
                cubeWorkspace.onMetadataUpdated()
            }
        }

        // Runs outside the write lock and receives the command and rule name, not the builder
        // edited above.
        if (isNeedRebuild) {
            ValidSetReBuilder(cubeWorkspace, metadataCmdInfo, ruleName).build()
        }
    }

    companion object{
        /**
         * Applies the alter to cubeBuilder and always returns false as the clean flag. Example:
         * altering a rule with sets S1 and S2 by adding S3 returns the map from
         * parseValidDataRule. Altering S1 again, or altering a rule that does not exist yet,
         * returns an empty map.
         */
        fun parseAlterValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName:String,
            commandInfo: MetadataCommandInfo): Pair<Boolean, Map<Dimension, Array<Member>>> {
            // anyRow is true when the rule is missing from the builder, is not a
            // DefaultValidDataRuleBuilder, has no set list, or already has a set named by any
            // item.
            val ruleBuilder = cubeBuilder.validDataRules.tryGet(ruleName)
            // A new rule, or a set that replaces one of the same name, can change the validity of
            // any row, so its empty map skips no partition.
            val anyRow = (ruleBuilder as? DefaultValidDataRuleBuilder)?.validSets?.let { sets -> commandInfo.items.any { sets.contains(it.name) } } ?: true
            val validSetItems = ArrayList<DefaultValidSetItem>()
            commandInfo.items.forEach {
                validSetItems.add(it as DefaultValidSetItem)
            }
            val ruleItem = DefaultValidDataRuleMetadataItem(ruleName).apply {
                this.validSets = validSetItems
            }
            // For an existing rule the merged builder is only validated, not added again; a new
            // rule's builder is validated and then added.
            if (ruleBuilder != null) {
                val newRuleBuilder = ValidDataRuleMetadataCommand.createOrMergeValidDataRule(
                    cube,cubeBuilder,commandInfo,ruleItem,true)
                newRuleBuilder.validate(cube)
            } else {
                val validDataRules = cubeBuilder.validDataRules
                val newBuilder =  ValidDataRuleMetadataCommand.createOrMergeValidDataRule(
                    cube,cubeBuilder,commandInfo,ruleItem,false)
                newBuilder.validate(cube)
                validDataRules.add(newBuilder)
            }
            // The map is read from cubeBuilder after the edit above, so it reflects the altered
            // rule.
            return Pair(false, if (anyRow) HashMap() else ValidDataRuleMetadataCommand.parseValidDataRule(cubeBuilder, cube, ruleName))
        }

        /**
         * Reads the set from the current cube rather than the builder and edits no metadata.
         * Members of all its filters are merged per dimension, e.g. Entity {A, B} and Entity {B,
         * C} give Entity -> {A, B, C}.
         */
        fun parseDropValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String,
            commandInfo: MetadataCommandInfo): Pair<Boolean, Map<Dimension, Array<Member>>> {
            val resultMap = HashMap<Dimension, HashSet<Member>>()

            val rule = cube.validDataRules.get(ruleName) as DefaultValidDataRule
            val validSetName = commandInfo.name
            val validSet =  rule.validSets[validSetName]
            validSet.filterItems.forEach {
                val s = resultMap[it.dimension]
                if (s != null) {
                    s.addAll(it.members)
                } else{
                    resultMap.put(it.dimension, HashSet(it.members))
                }
            }

            var canCleanBitMap = false
            // Clearing the whole bitmap is allowed only when this is the last set of the only
            // rule, so the drop leaves no rule at all.
            if (cube.validDataRules.count == 1 && rule.validSets.count == 1) {
                canCleanBitMap = true
            }
            // Dropping a rule's last set drops the rule, which can change the validity of any row.
            return Pair(canCleanBitMap, if (rule.validSets.count == 1) HashMap() else resultMap.mapValues { it.value.toTypedArray() })
        }

        /**
         * 仅修复bitmap，不用修改元数据table
         */
        fun parseRepairValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String,
            commandInfo: MetadataCommandInfo):
            Pair<Boolean, Map<Dimension, Array<Member>>> {
            // On a cube with rows, this empty map always leads to a rebuild; metadata changes only
            // on the empty-cube path, through repairValidSet.
            return Pair(false, HashMap<Dimension, Array<Member>>())
        }

        /**
         * Makes the same builder edit as parseAlterValidSet without computing a map; it is the
         * edit used when the metadata is written.
         */
        fun alterValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName:String,
                          commandInfo: MetadataCommandInfo) {
            val ruleBuilder = cubeBuilder.validDataRules.tryGet(ruleName)
            val validSetItems = ArrayList<DefaultValidSetItem>()
            commandInfo.items.forEach {
                validSetItems.add(it as DefaultValidSetItem)
            }
            val ruleItem = DefaultValidDataRuleMetadataItem(ruleName).apply {
                this.validSets = validSetItems
            }
            if (ruleBuilder != null) {
                val newRuleBuilder = ValidDataRuleMetadataCommand.createOrMergeValidDataRule(cube,cubeBuilder,commandInfo,ruleItem,true)
                newRuleBuilder.validate(cube)
            } else {
                val validDataRules = cubeBuilder.validDataRules
                val newBuilder = ValidDataRuleMetadataCommand.createOrMergeValidDataRule(cube,cubeBuilder,commandInfo,ruleItem,false)
                newBuilder.validate(cube)
                validDataRules.add(newBuilder)
            }
        }

        /**
         * Set names are matched ignoring case. A rule left with no sets is removed from the
         * builder; otherwise the remaining rule is validated. A rule that is missing or is not a
         * DefaultValidDataRuleBuilder gets no set removed.
         */
        fun dropValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String) {
            val ruleBuilder = cubeBuilder.validDataRules.tryGet(ruleName) as? DefaultValidDataRuleBuilder
            ruleBuilder?.apply {
                validSets?.removeIf { it.name.equals(validSetName, true) }
            }
            // With a null builder the comparison is null == 0, which is false, so nothing is
            // removed.
            if (ruleBuilder?.validSets?.size == 0){
                cubeBuilder.validDataRules.remove(ruleName)
            }
            cubeBuilder.validDataRules.tryGet(ruleName)?.validate(cube)
        }

        /**
         * Replaces the named set with one rebuilt from the item's filters. Unknown dimensions are
         * skipped and unknown members dropped; if no filter survives, the set stays removed.
         */
        fun repairValidSet(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String,commandInfo: MetadataCommandInfo) {
            val validSetItem = commandInfo.items[0] as DefaultValidSetItem
            val ruleBuilder = cubeBuilder.validDataRules.get(ruleName) as DefaultValidDataRuleBuilder

            // The require confirms the old set is gone before a new one with the same name is
            // added.
            ruleBuilder.validSets.remove(validSetName)
            require(!ruleBuilder.validSets.contains(validSetName))

            val validSetBuilder = XValidSetBuilder(validSetName)

            validSetItem.filters.forEach { filterItem ->
                val xDimName = dealFilterItemNotExist(filterItem, cube) ?: return@forEach
                // Built from the values that dealFilterItemNotExist has already pruned.
                val filterItem =  DimensionFilterItem(filterItem.name, filterItem.values)
                val dimensionFilter = DefaultValidDataRuleBuilder.buildDimensionFilter(cube,filterItem,commandInfo)

                validSetBuilder.filterItems.add(XDimensionFilterBuilder().apply {
                    this.dimension = xDimName
                    // Stores each member's globalID as a string, not the member name.
                    this.members = dimensionFilter.members.map { it.globalID.toString() }.toTypedArray()
                })
            }

            if(validSetBuilder.filterItems.isNotEmpty()){
                ruleBuilder.validSets.add(validSetBuilder)
            }

            cubeBuilder.validDataRules.get(ruleName).validate(cube)
        }

        /**
         * Returns the dimension name when the dimension exists and at least one value is a member
         * of it, else null. Unknown values are removed from filterItem.values in place, so the
         * caller's item changes. Example: [A, X], where X is not a member, becomes [A] and the
         * name is returned; [X] alone gives null.
         */
        private fun dealFilterItemNotExist(filterItem: DimensionFilterItem, cube: Cube):String?{

            val dimensions = cube.dimensions

            val dimName = filterItem.name

            val dimension = dimensions.tryGet(dimName)
            return if (dimension == null) {
                null
            } else {
                val dimMembers = dimension.members
                val values = filterItem.values
                // Loops over a copy so values can be removed from the list during the loop.
                values.toList().forEach {
                    if(!dimMembers.contains(it)){
                        filterItem.values.remove(it)
                    }
                }
                if (filterItem.values.isEmpty()) {
                    null
                } else {
                    dimName
                }
            }
        }

        /**
         * Dispatches the builder edit by action and then saves the writer context. For repair the
         * set name comes from the first item, for drop from the command name. Any other action
         * throws before anything is saved.
         */
        fun updateValidDataRuleMetadata(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, commandInfo: MetadataCommandInfo,
                                        context: IMetadataWriterContext) {
            when(commandInfo.action){
                CommandTypes.alter -> alterValidSet(cubeBuilder, cube, ruleName, commandInfo)
                CommandTypes.drop -> dropValidSet(cubeBuilder, cube, ruleName, commandInfo.name)
                CommandTypes.repair -> repairValidSet(cubeBuilder, cube, ruleName,
                    commandInfo.items[0].name,commandInfo)
                else -> {
                    throw Res.getRuntimeException(Res.CommonException_7,commandInfo.action)
                }
            }
            context.save()
        }
    }


}
