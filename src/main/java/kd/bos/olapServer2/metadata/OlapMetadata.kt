package kd.bos.olapServer2.metadata

class CubeInfo(override val name: String, val id: Int) : IMetadataElement

class CubeInfoCollection(elements: Array<CubeInfo>) : ArrayMetadataCollection<CubeInfo>(elements, "index") {
    fun tryGetCubeNameById(id: Int): String? = firstOrNull { it.id == id }?.name
}

/** The cubes of one OLAP root, as `<root>/index.json` lists them. */
class OlapMetadata(val cubes: CubeInfoCollection)
