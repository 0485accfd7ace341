package kd.bos.olapServer2.metadata

/** [position] indexes the dimension's key in a row. */
class Dimension(override val name: String, val position: Int, val members: ArrayMetadataCollection<Member>) : IMetadataElement {
    override fun toString(): String = name
}
