/*
 * Removes filter items from a valid set inside a cube's valid data rule, either all items on one
 * dimension or chosen members of items, and applies the change as a metadata edit or through
 * ValidSetDimFilterReBuilder. execute admits only the drop action, and drop checks the owner name
 * and command items before passing a parse function to updateMetadataOrRebuild. That method holds
 * the metadata write lock while it edits the builder from the writer context, saves it, clears the
 * invalid-data bitmap and calls onMetadataUpdated. When no such edit happens, it runs the
 * rebuilder only after the lock is released.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.DefaultValidSetItem
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.invalidData.InvalidDataBitmapCleaner
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * Holds the command, the workspace whose metadata, lock, storage and row count are used, and the
 * action type, which chooses between dropping a whole dimension and dropping filter members.
 */
internal class ValidSetDimFilterMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val cubeWorkspace: CubeWorkspace,
    private val actionType: ValidDataRuleActionType
) {

    /**
     * Returns null after a successful drop, because dropping produces no cell set; every other
     * command action raises CommonException_7.
     */
    fun execute(): CellSet? {
        // The action type is checked before the command action, so an unsupported type fails even
        // for a drop command.
        if (actionType != ValidDataRuleActionType.ValidSetDim && actionType != ValidDataRuleActionType.ValidSetFilterItem) {
            throw NotSupportedException("not support actionType:$actionType")
        }
        return when (metadataCmdInfo.action) {
            CommandTypes.drop -> {
                this.drop()
                null
            }
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
    }


    /**
     * validate gives the rule and valid-set names taken from ownerUniqueName; the branch checks
     * the command input, and both branches end in updateMetadataOrRebuild with the parse function
     * that matches the action.
     */
    fun drop() {
        var (ruleName, validSetName) = this.validate()

        when (actionType) {
            ValidDataRuleActionType.ValidSetDim -> {
                val dimName = metadataCmdInfo.name
                StringValidator.validate(dimName)
                updateMetadataOrRebuild(ruleName, validSetName, ::parseDropValidSetDim)
            }
            ValidDataRuleActionType.ValidSetFilterItem -> {
                StringValidator.validate(validSetName)
                // An empty items list is rejected here as well, because any size other than one
                // throws.
                if (metadataCmdInfo.items.size != 1) {
                    throw IllegalArgumentException("metadataCmdInfo.Items size more than one")
                }
                var validSetItem = metadataCmdInfo.items[0]
                // The single item must name the same valid set that ownerUniqueName names.
                if (validSetName != validSetItem.name) {
                    throw IllegalArgumentException(" validSetName not equal metadataCmdInfo.Items[0].name")
                }
                if (validSetItem !is DefaultValidSetItem) {
                    throw Res.getRuntimeException(Res.ValidSetMetadataCommandException_1)
                }
                updateMetadataOrRebuild(ruleName, validSetName, ::parseDropValidSetDimFilterItem)
            }
            else -> {
                throw Res.getRuntimeException(Res.CommonException_7, actionType)
            }
        }
    }

    private fun updateMetadataOrRebuild(ruleName: String, validSetName: String,
                                        parseDimMemberMap: (Cube, String, String, MetadataCommandInfo) -> Pair<Boolean, Map<Dimension, Array<Member>>>) {
        // This flag stays true unless a branch below saves the metadata itself; it is read after
        // the lock is released so that a rebuild never runs under the write lock.
        var isNeedRebuild = true
        cubeWorkspace.metadataLock.enterWrite {
            var cube = cubeWorkspace.metadata
            cubeWorkspace.metadataStorage.createWriterContext().use { context ->
                var cubeBuilder = context.cubeBuilder
                // With no stored rows there is nothing to re-evaluate, so the builder is edited
                // and the bitmap cleared without parsing.
                if (cubeWorkspace.rowCount == 0L) {
                    updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, validSetName, metadataCmdInfo, actionType, context)
                    InvalidDataBitmapCleaner(cubeWorkspace).clean()
                    isNeedRebuild = false
                } else {
                    // The parse function reads the committed cube metadata, not the builder, so it
                    // sees the rule before this drop.
                    var(canClean, dimMemberMap) = parseDimMemberMap(cube, ruleName, validSetName, metadataCmdInfo)
                    if (canClean) {
                        updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, validSetName, metadataCmdInfo, actionType, context)
                        // canClean means the only valid set of the only rule loses all its
                        // filters, so the cascading removals in the drop functions must leave the
                        // builder with no rules at all.
                        if (cubeBuilder.validDataRules.size != 0) {
                            throw IllegalArgumentException("error,after clean rule size must be zero.")
                        }
                        // With no rule left, no cell can be invalid, so the whole invalid-data
                        // bitmap is cleared.
                        InvalidDataBitmapCleaner(cubeWorkspace).clean()
                        isNeedRebuild = false
                    } else {
                        // With either parse function passed by drop the map is empty, so this
                        // branch is skipped and the flag stays true, which leads to a rebuild.
                        if (dimMemberMap.isNotEmpty()) {
                            val validDataRuleUpdateEvent = ValidDataRuleUpdateEvent(cube, dimMemberMap)
                            cubeWorkspace.metadataStorage.invokeEvent(validDataRuleUpdateEvent)
                            // Listeners of the event decide through onlyUpdateMetadata whether the
                            // stored data can keep its state and only the metadata needs to
                            // change.
                            if (validDataRuleUpdateEvent.onlyUpdateMetadata) {
                                updateValidDataRuleMetadata(cubeBuilder, cube, ruleName, validSetName, metadataCmdInfo, actionType, context)
                                isNeedRebuild = false
                            }
                        }
                    }
                }
            }
            if (!isNeedRebuild) {
                cubeWorkspace.onMetadataUpdated()
            }
        }

        if (isNeedRebuild) {
            ValidSetDimFilterReBuilder(cubeWorkspace, metadataCmdInfo, actionType, ruleName, validSetName).build()
        }
    }

    /**
     * Splits ownerUniqueName at its first two dots at most, so "c.rule1.set.a" gives rule "rule1"
     * and valid set "set.a". A name with fewer than two dots makes the index access throw. The
     * rule must already exist in the current metadata.
     */
    private fun validate(): Pair<String, String> {
        var ownerUniqueName = metadataCmdInfo.ownerUniqueName
        var split = ownerUniqueName.split('.', limit = 3)
        var ruleName = split[1]
        var validSetName = split[2]
        StringValidator.validate(validSetName)
        if (this.cubeWorkspace.metadata.validDataRules.tryGet(ruleName) == null) {
            throw Res.getRuntimeException(Res.ValidDataRuleMetadataCommandException_3, ruleName)
        };
        return Pair(ruleName, validSetName)
    }

    companion object {

        /**
         * Edits the builder only: items on the named dimension are removed ignoring case, then an
         * empty valid set and an empty rule are removed in turn. A missing rule, or one that is
         * not a DefaultValidDataRuleBuilder, turns every step into a no-op through the safe calls.
         */
        fun dropValidSetDim(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo) {
            var dimName = commandInfo.name
            var ruleBuilder = cubeBuilder.validDataRules.tryGet(ruleName) as? DefaultValidDataRuleBuilder
            var validSetBuilder = ruleBuilder?.validSets?.tryGet(validSetName)
            validSetBuilder?.filterItems?.removeIf { it -> it.dimension.equals(dimName, true) }

            // 设置看看是否是最后一个了，如果为空则把有效集也干掉
            if (validSetBuilder?.filterItems?.size == 0) {
                ruleBuilder?.validSets?.remove(validSetName)
            }

            // If ruleBuilder is null the comparison is null == 0, which is false, so nothing is
            // removed.
            if (ruleBuilder?.validSets?.size == 0) {
                cubeBuilder.validDataRules.remove(ruleName)
            }

            // The remaining rule is checked against the cube only if it still exists after the
            // cascading removals.
            cubeBuilder.validDataRules.tryGet(ruleName)?.validate(cube)

        }

        /**
         * Removes the named members from the builder's filter items of one valid set, then applies
         * the same cascade as dropValidSetDim to empty items, sets and rules.
         */
        fun dropValidSetDimFilterItem(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo) {
            var items = commandInfo.items
            var dropValidSetItem = items[0]
            if (items.size != 1 || dropValidSetItem !is DefaultValidSetItem) {
                throw Res.getRuntimeException(Res.ValidSetMetadataCommandException_1)
            }

            var ruleBuilder = cubeBuilder.validDataRules.tryGet(ruleName) as? DefaultValidDataRuleBuilder
            var validSetBuilder = ruleBuilder?.validSets?.tryGet(validSetName)
            // existMap collects, per dimension, the builder's members that still resolve in the
            // cube; entries that do not resolve are left out.
            val existMap = HashMap<Dimension, HashSet<Member>>()

            validSetBuilder?.filterItems?.forEach {
                val dimension = cube.dimensions.get(it.dimension)
                val memberSet = HashSet<Member>()
                for (member in it.members) {
                    var m = dimension.members.tryGet(member)
                    if (m != null) {
                        memberSet.add(m)
                    }
                }
                val existMembers = existMap[dimension]
                if (existMembers  == null) {
                    var set = HashSet<Member>()
                    set.addAll(memberSet)
                    existMap.put(dimension, set)
                } else {
                    existMembers.addAll(memberSet)
                }
            }


            // Filters on dimensions with no existing members in the valid set are skipped, so a
            // drop naming an unrelated dimension changes nothing.
            for (fItem in dropValidSetItem.filters) {
                // The cube lookup uses the upper-cased name, while the matches against builder
                // items below ignore case.
                var dimName = fItem.name.uppercase();
                var dimension = cube.dimensions.get(dimName);
                var existMembers = existMap[dimension]
                if (existMembers == null) {
                    continue;
                }
                var memberNames = fItem.values;
                val dimensionMembers = cube.dimensions.get(dimName).members;
                for (memberName in memberNames) {
                    var member = dimensionMembers.tryGet(memberName);
                    if (member != null) {
                        // Builder filter items hold member global IDs as strings. The matched ID
                        // leaves the items on this dimension, and an item left with no member goes.
                        val id = member.globalID.toString()
                        // For example, members ["12","15"] with matched ID 12 become ["15"]; if 15
                        // is named as well, the item becomes empty and the next line removes it.
                        validSetBuilder?.filterItems?.forEach { if (it.dimension.equals(dimName, true)) it.members = it.members.filter { m -> m != id }.toTypedArray() }
                        validSetBuilder?.filterItems?.removeIf{it.dimension.equals(dimName, true) && it.members.isEmpty()}
                    }
                }
            }

            // If every item of the set is gone, the set is removed, and an empty rule is removed
            // after it.
            if (validSetBuilder?.filterItems?.size == 0) {
                ruleBuilder?.validSets?.remove(validSetName)
            }

            if (ruleBuilder?.validSets?.size == 0) {
                cubeBuilder.validDataRules.remove(ruleName)
            }

            cubeBuilder.validDataRules.tryGet(ruleName)?.validate(cube)
        }

        /**
         * Reports whether the drop lets the bitmap be cleared and never names any partitions to
         * keep; a missing rule, set or dimension match leaves canCleanBitMap false.
         */
        fun parseDropValidSetDim(cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo): Pair<Boolean, Map<Dimension, Array<Member>>> {
            var dimName = commandInfo.name

            var rules = cube.validDataRules
            var rule = rules.tryGet(ruleName) as? DefaultValidDataRule
            var validSets = rule?.validSets;
            var validSet = validSets?.tryGet(validSetName);
            val filterItems = validSet?.filterItems
            var filter = filterItems?.firstOrNull { it.dimension.name.equals(dimName, true) }
            var canCleanBitMap = false
            if (filter != null) {
                // Cleanable only when the set's filters are all on this dimension (so all go) and it
                // is the single valid set of the single rule.
                if(rules.count == 1 && validSets?.count == 1 && filterItems?.all { it.dimension == filter.dimension } == true) {
                    canCleanBitMap = true
                }
            }
            // Dropping a filter item lets pass the rows that failed it, which hold none of its
            // members, so any row's validity can change: the empty map skips no partition.
            return Pair(canCleanBitMap, HashMap())
        }

        fun parseDropValidSetDimFilterItem(cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo): Pair<Boolean, Map<Dimension, Array<Member>>> {
            var items = commandInfo.items
            // The cast cannot fail here, because drop already checked that the only item is a
            // DefaultValidSetItem.
            var validSetItem = items[0] as DefaultValidSetItem;

            var rule = cube.validDataRules.tryGet(ruleName) as? DefaultValidDataRule
            var filterItems = rule?.validSets?.tryGet(validSetName)?.filterItems;
            // existMap is the union of the members per dimension across the set's filter items, so
            // two items on one dimension merge.
            val existMap = HashMap<Dimension, HashSet<Member>>()
            if(filterItems != null) {
                for (it in filterItems) {
                    val dimension = it.dimension
                    var members = it.members;
                    var existMembers = existMap[dimension]
                    if (existMembers == null) {
                        var set = HashSet<Member>()
                        set.addAll(members)
                        existMap.put(dimension, set)
                    } else {
                        existMembers.addAll(members)
                    }
                }
            }

            // resultMap holds, per named dimension that is present in the set, the named members
            // currently in it; a dimension whose names all miss still gets an empty set.
            var resultMap = HashMap<Dimension, HashSet<Member>>();
            if(filterItems != null) {
            for (filterItem in validSetItem.filters) {
                var dimName = filterItem.name.uppercase();
                var dimension = cube.dimensions.get(dimName);
                var existMembers = existMap[dimension] ?: continue
                var deleteMembers = HashSet<Member>()
                val memberNames = filterItem.values
                var dimensionMembers = cube.dimensions.get(dimName).members;
                for (memberName in memberNames) {
                    var member = dimensionMembers.tryGet(memberName);
                    if (member != null && existMembers.contains(member)) {
                        deleteMembers.add(member)
                    }
                }
                resultMap.put(dimension, deleteMembers)
            }
            }

            // Cleanable only when the drop names every dimension of the set and every member in
            // them. For example, the set {A:{a1,a2}} with a drop of A:[a1,a2] matches, but a drop
            // of A:[a1] gives {A:{a1}}, which does not. This also requires a single rule with a
            // single valid set.
            var canCleanBitMap =  (resultMap.isNotEmpty() && existMap == resultMap)
                    && cube.validDataRules.count == 1
                    && rule?.validSets?.count == 1
            // Dropping filter items can change the validity of any row, as in parseDropValidSetDim.
            return Pair(canCleanBitMap, HashMap())
        }

        /**
         * Dispatches to the drop function for the action and then saves the writer context, so the
         * builder edits are persisted only after the whole edit and validation succeed.
         */
        fun updateValidDataRuleMetadata(cubeBuilder: CubeBuilder, cube: Cube, ruleName: String, validSetName: String, commandInfo: MetadataCommandInfo, actionType: ValidDataRuleActionType, context: IMetadataWriterContext) {
            when (actionType) {
                ValidDataRuleActionType.ValidSetDim -> dropValidSetDim(cubeBuilder, cube, ruleName, validSetName, commandInfo);
                ValidDataRuleActionType.ValidSetFilterItem -> dropValidSetDimFilterItem(cubeBuilder, cube, ruleName, validSetName, commandInfo);
                else -> {
                    throw Res.getRuntimeException(Res.CommonException_7, actionType)
                }
            }
            context.save()
        }

    }


}
