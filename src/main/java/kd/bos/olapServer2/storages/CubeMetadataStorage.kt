/*
 * Hooks storage-side work onto metadata events for one cube storage whose directory is `path`.
 * `invokeEvent` binds the common handlers, then this class's handler for the event's type, then
 * the resource pool's, and only then invokes the event. The handlers register before, core or
 * after callbacks. Some compare the storage directory's name, split on "&" into member names, with
 * dropped or rule members. Others use query bitmaps to mark partitions as skipped or as needing
 * bitmaps, or delete measure files after a type change.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.IPartitionItem
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.events.AlterMeasureEvent
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.events.ValidDataRuleUpdateEvent
import kd.bos.olapServer2.tools.Res

/**
 * `resourcePool` supplies the cube, row and split counts and the data storage that the handlers
 * read. `path` is both the directory acted on and the source of the partition member names.
 */
internal class CubeMetadataStorage(internal val resourcePool:CubeResourcePool,private val path:String) {
    /**
     * Callbacks must all be registered before `event.invoke()` runs them, so binding has to finish
     * first.
     */
    fun invokeEvent(realCubeWorkspace: AbstractCubeWorkspace,event:MetadataEvent) {
        CommonCubeMetadataStorage.bind(event)
        bind(realCubeWorkspace, event)
        event.invoke()
    }

    private fun bindCreateDimension(event:CreateDimensionEvent){
        val cube=resourcePool.cube
        val dimBuilder=event.dimBuilder
        val rowCount=event.rowCount
        // Both callbacks are built by helpers outside this class. The before step also receives
        // the event's row count and dimension builder.
        event.before(bindCreateDimensionBefore(dimBuilder,rowCount,cube,event))
        event.core(bindCreateDimensionCore(cube,this,event))
    }

    /**
     * Event types not matched here still reach `resourcePool.bind`. The same event is returned to
     * the caller.
     */
    fun bind(realCubeWorkspace: AbstractCubeWorkspace,event:MetadataEvent):MetadataEvent{
        when(event){
            is CreateDimensionEvent ->bindCreateDimension(event)
            is DropDimensionEvent ->bindDropDimension(event)
            is DropMemberEvent ->bindDropMember(event)
            is AlterMeasureEvent -> bindAlterMeasure(event)
            is ValidDataRuleUpdateEvent -> bindValidDataRuleUpdateEvent(realCubeWorkspace, event)
        }
        resourcePool.bind(event)
        return event
    }
    private fun bindDropMember(event: DropMemberEvent){
        // Only drops in a partition dimension affect this storage's directory.
        if(!event.isPartitionDimension)return
        event.before {
            val partitionDir= fileSafeConstructor(path)
            if(partitionDir.exists()){
                // With no rows stored, the directory is deleted whichever members are dropped.
                if(resourcePool.rowCount==0L){
                    event.addDeleteDir(partitionDir)
                }else{
                    // A directory named "A&B" yields members A and B. Names the dimension does not
                    // know are skipped.
                    val partitionMembers=partitionDir.name.split("&")
                    val allMembers=event.dimension.members
                    for(m in partitionMembers){
                        val member=allMembers.tryGet(m)
                        if(member==null)continue
                        if(event.dropMembers.contains(member)){
                            // A dropped member named by the directory means stored rows refer to
                            // it. The drop either deletes the directory and marks the reference,
                            // or fails with an exception.
                            if(event.allowDropMemberWhenRowReferenced){
                                event.addDeleteDir(partitionDir)
                                event.markHasReference()
                            }else{
                                throw Res.getRuntimeException(Res.MemberMetadataCommandException_3, event.dimension.name, member.name)
                            }
                        }
                    }
                }
            }
        }
    }


    private fun bindValidDataRuleUpdateEvent(realCubeWorkspace: AbstractCubeWorkspace, event: ValidDataRuleUpdateEvent) {
        event.before(validDataRuleUpdateBefore(event, realCubeWorkspace))
        event.core {
            val item = realCubeWorkspace.partitionItem
            val dims = event.partitionDimensions
            // Null partition dimensions mean an unpartitioned cube. `require` throws if the
            // workspace kind disagrees.
            if (dims == null) {
                require(item == null)
                basicDimMembersReference(event)
            } else {
                require(item != null)
                partitionDimMembersReference(event, item, dims)
            }
        }
    }



    // Only partitioned workspaces carry a partition item
    private val AbstractCubeWorkspace.partitionItem: IPartitionItem?
        get() = if (this is PartitionCubeWorkspace)
            this.partitionItem else null

    private fun basicDimMembersReference(event: ValidDataRuleUpdateEvent) {
        val splitCount=resourcePool.splitCount
        val rowCount=resourcePool.rowCount
        val dimMembers=event.dimMembers
        //先筛选数据，如果都为0，则跳过
        val bmList=ArrayList<IQueryBitmap>()
        // One bitmap is built per rule dimension, over all rows and splits.
        for((dim,members) in dimMembers){
            val bm=resourcePool.dataStorage.createQueryBitmap(dim,members,splitCount,rowCount)
            bmList.add(bm)
        }
        // Skipping needs at least one bitmap, and every bitmap must report `afterValueIsZero(0L)`.
        // With no rule dimensions, partition 0 is still marked for bitmap setting.
        if(bmList.isNotEmpty()&&bmList.all{ it.afterValueIsZero(0L)}){
            event.markSkipPartitions(0)
            return
        }
        event.markSetBitMapPartitions(0)
    }

    private fun partitionDimMembersReference(event: ValidDataRuleUpdateEvent, item: IPartitionItem, partitionDimensions: IImmutableCollection<Dimension>) {
        val position = item.position
        val splitCount=resourcePool.splitCount
        val rowCount=resourcePool.rowCount
        val dimMembers=event.dimMembers
        //先筛选数据，如果都为0，则跳过
        val bmList=ArrayList<IQueryBitmap>()
        for((dim,members) in dimMembers){
            // Partition dimensions are judged by the directory name rather than by a bitmap.
            if(partitionDimensions.contains(dim)){
                val partitionDir= fileSafeConstructor(path)
                if(partitionDir.exists()&&resourcePool.rowCount>0){
                    val partitionMembers=partitionDir.name.split("&")
                    val allMembers=dim.members
                    var hasRuleMember=false
                    for(mn in partitionMembers){
                        val member=allMembers.tryGet(mn)
                        if(member==null)continue
                        if(members.contains(member)){
                            hasRuleMember=true
                            break
                        }
                    }
                    // One rule member in the directory name marks the whole partition for bitmap
                    // setting. The method then returns without building the remaining bitmaps.
                    if(hasRuleMember){
                        event.markSetBitMapPartitions(position)
                        return
                    }
                }
                // A partition dimension whose directory is missing, has no rows or holds no rule
                // member adds no bitmap.
                continue
            }
            val bm=resourcePool.dataStorage.createQueryBitmap(dim,members,splitCount,rowCount)
            bmList.add(bm)
        }
        if(bmList.isNotEmpty()&&bmList.all{ it.afterValueIsZero(0L)}){
            event.markSkipPartitions(position)
            return
        }
        event.markSetBitMapPartitions(position)
    }

    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        for(m in event.measures){
            // Only a decimal-to-object change drops the stored files.
            if(m.dataType==OlapDataTypes.decimal&&event.newDataType==OlapDataTypes.`object`){
                // One after callback is registered per converted measure, so deletion runs after
                // the event's core work.
                event.after {
                    val flagsFile=Paths.get(path,"${m.name}/flags.dat").toString()
                    val mainFile=Paths.get(path,"${m.name}/main.dat").toString()
                    // `||` short-circuits, so main.dat is not tried if flags.dat fails to delete.
                    // Either failure throws, naming the measure and cube.
                    if(!fileSafeConstructor(flagsFile).delete()||!fileSafeConstructor(mainFile).delete())
                        throw Res.getRuntimeException(Res.MeasureMetadataCommandException_3, m.name, event.cubeName)
                }
            }
        }
    }

    private fun bindDropDimension(event: DropDimensionEvent){
        // The core callback is built outside this class and is given this storage.
        event.core(bindDropDimensionCore(event, this))
    }

}
