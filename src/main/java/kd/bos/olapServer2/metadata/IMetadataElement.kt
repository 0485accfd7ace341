/*
 * Gives every metadata element a name, by which collections find it.
 */
package kd.bos.olapServer2.metadata

interface IMetadataElement {
    val name: String
}
