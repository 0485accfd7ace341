package kd.bos.olapServer2.metadata

/** One cube's metadata, as CubeBuilder.build() makes it; every Dimension and Member is a single instance. */
class Cube(
    val name: String,
    val dimensions: ArrayMetadataCollection<Dimension>,
    val measures: ArrayMetadataCollection<Measure>,
    val partition: CubePartition,
    val validDataRules: ValidDataRuleCollection
) {
    val enabledPartition: Boolean get() = partition.partitionDimensions.count > 0

    /** The filter items of every valid set of every rule. */
    val validFilterCollection: ValidFilterCollection by lazy {
        ValidFilterCollection(validDataRules.flatMap { r -> (r as DefaultValidDataRule).validSets.flatMap { it.filterItems } })
    }

    /** Every partition holds all of the cube's dimensions and measures. */
    @Suppress("UNUSED_PARAMETER")
    fun getPartitionCubeMetadata(item: IPartitionItem): Cube = this

    override fun toString(): String = name
}

class ValidFilterCollection(private val items: List<XDimensionFilter>) : Iterable<XDimensionFilter> {
    /** The distinct dimensions the items filter, in first-use order. */
    val dimensions: List<Dimension> = items.map { it.dimension }.distinct()

    override fun iterator(): Iterator<XDimensionFilter> = items.iterator()
}
