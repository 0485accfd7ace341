/*
 * Reads and writes the cube index of one OLAP root, a JSON list of cube names and ids. readFrom
 * builds the index collection from the file, and writeTo makes the directory and replaces the
 * file.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.CubeInfo
import kd.bos.olapServer2.metadata.CubeInfoCollection
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.tools.FileTools

/** `<root>/index.json` lists the cubes: {"cubes":[{"name":..,"id":..}]}. */
object OlapMetadataBuilder {
    private const val INDEX = "index.json"

    /** A missing index gives no cubes. */
    fun readFrom(dir: String): OlapMetadata {
        val file = Paths.toFile(dir, INDEX)
        // Entries missing a name or id give default values; duplicate cube names throw in
        // CubeInfoCollection.
        val cubes = if (!file.exists()) emptyList() else
            jsonMapper.readTree(file).path("cubes").map { CubeInfo(it.path("name").asText(), it.path("id").asInt()) }
        return OlapMetadata(CubeInfoCollection(cubes.toTypedArray()))
    }

    /** Writes the index over the old one. */
    fun writeTo(dir: String, cubes: List<CubeInfo>) {
        // Creates the root directory first, so a new root can get its index.
        FileTools.autoMakeDir(dir)
        val root = jsonMapper.createObjectNode()
        val array = root.putArray("cubes")
        cubes.forEach { array.addObject().put("name", it.name).put("id", it.id) }
        jsonMapper.writeValue(Paths.toFile(dir, INDEX), root)
    }
}
