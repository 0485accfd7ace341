package kd.bos.olapServer2.metadata.builds

import java.nio.file.Files
import java.nio.file.StandardCopyOption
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
        val cubes = if (!file.exists()) emptyList() else
            jsonMapper.readTree(file).path("cubes").map { CubeInfo(it.path("name").asText(), it.path("id").asInt()) }
        return OlapMetadata(CubeInfoCollection(cubes.toTypedArray()))
    }

    /** Writes a temp file and moves it over the index, so a reader sees the old list or the new one. */
    fun writeTo(dir: String, cubes: List<CubeInfo>) {
        FileTools.autoMakeDir(dir)
        val root = jsonMapper.createObjectNode()
        val array = root.putArray("cubes")
        cubes.forEach { array.addObject().put("name", it.name).put("id", it.id) }
        val tmp = Paths.toFile(dir, "$INDEX.tmp")
        jsonMapper.writeValue(tmp, root)
        Files.move(tmp.toPath(), Paths.toFile(dir, INDEX).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
