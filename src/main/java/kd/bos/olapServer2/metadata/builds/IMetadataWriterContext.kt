package kd.bos.olapServer2.metadata.builds

import java.io.Closeable

/** Holds a fresh copy of the cube's metadata; save() makes it the cube's metadata, close() without save() discards it. */
interface IMetadataWriterContext : Closeable {
    val cubeBuilder: CubeBuilder

    fun save()
}
