/*
 * Describes one metadata command: the metadata type, the action, the owner it applies to, and the
 * items it carries.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.metadata.MetadataTypes

/** [ownerUniqueName] is dot-separated: "Cube", "Cube.Rule" or "Cube.Rule.Set". */
class MetadataCommandInfo(
    val metadataType: MetadataTypes,
    val action: CommandTypes,
    val ownerUniqueName: String,
    val name: String,
    val items: List<MetadataItem>
) {
    /**
     * Meant for logs; items appear only by name, e.g. "alter ... name=r items=[a, b]".
     */
    override fun toString(): String = "$action $metadataType $ownerUniqueName name=$name items=${items.map { it.name }}"
}
