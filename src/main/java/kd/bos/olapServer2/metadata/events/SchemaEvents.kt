/*
 * Declares the events raised around schema changes, each carrying the data its handlers need. The
 * drop-member event also queues directories for deletion once its handlers have run. Its mutable
 * state changes only under the event's lock.
 */
package kd.bos.olapServer2.metadata.events

import java.io.File
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/** [rowCount] is the cube's row count. */
class CreateDimensionEvent(val dimBuilder: DimensionBuilder, val rowCount: Long) : MetadataEvent()

class DropDimensionEvent(val dimension: Dimension) : MetadataEvent()

/** The directories queued by addDeleteDir are deleted after the handlers ran. */
class DropMemberEvent(
    cube: Cube,
    val dimension: Dimension,
    val dropMembers: Collection<Member>,
    val allowDropMemberWhenRowReferenced: Boolean
) : MetadataEvent() {
    /**
     * Computed once at construction, by a case-insensitive name lookup among the cube's partition
     * dimensions.
     */
    val isPartitionDimension: Boolean = cube.partition.partitionDimensions.contains(dimension.name)
    /**
     * A LinkedHashSet keeps first-added order and queues each directory only once.
     */
    private val deleteDirs = LinkedHashSet<File>()

    /** True when rows referencing a dropped member were dropped with it. */
    var hasReference = false
        private set

    @Synchronized
    fun addDeleteDir(dir: File) {
        deleteDirs.add(dir)
    }

    @Synchronized
    fun markHasReference() {
        hasReference = true
    }

    override fun invoke() {
        super.invoke()
        // The queue is taken and cleared under the lock; a failed delete throws, leaving the
        // remaining directories undeleted.
        val dirs = synchronized(this) { deleteDirs.toList().also { deleteDirs.clear() } }
        for (dir in dirs) {
            if (!FileTools.deleteDir(dir)) throw Res.getRuntimeException(Res.MetadataEventException_1, dir)
        }
    }
}

class AlterMeasureEvent(val cubeName: String, val measures: List<Measure>, val newDataType: OlapDataTypes) : MetadataEvent()
