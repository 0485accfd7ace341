// A plain stand-in for the storage engine's OLAP workspace: index.json and one directory per cube.
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.CubeInfo
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.monitorReports.HealthReportCollection
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.MasterTransactionContext

class OlapWorkspace(val rootPath: String) : Closeable {
    private val workspaces = HashMap<Int, CubeWorkspace>()

    init {
        FileTools.autoMakeDir(rootPath)
    }

    @Volatile
    var metadata: OlapMetadata = OlapMetadataBuilder.readFrom(rootPath)
        private set
    val healthReports = HealthReportCollection()

    /** Set on a master: cube saves and redo-writing row writers log through it. */
    @Volatile
    var transactionContext: MasterTransactionContext? = null

    val loadedWorkspaces: List<CubeWorkspace>
        @Synchronized get() = workspaces.values.toList()

    private fun cubePath(name: String) = Paths.get(rootPath, name).toString()

    @Synchronized
    fun getCubeWorkspaceByCubeId(cubeId: Int): CubeWorkspace = workspaces.getOrPut(cubeId) {
        val name = metadata.cubes.tryGetCubeNameById(cubeId) ?: throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeId)
        CubeWorkspace(this, cubeId, cubePath(name))
    }

    /**
     * Creates or replaces the cube's metadata (metadata.json and index.json), keeping its data files;
     * logged first when transactionContext is set. The id is [cubeId], else the id of the cube with
     * this name, else a new one.
     */
    @Synchronized
    fun saveCube(cube: Cube, cubeId: Int? = null): CubeWorkspace {
        val old = metadata.cubes.tryGet(cube.name)
        val id = cubeId ?: old?.id ?: ((metadata.cubes.maxOfOrNull { it.id } ?: 0) + 1)
        val json = CubeBuilder(cube).toJson()
        val dir = cubePath(cube.name)
        transactionContext?.logMetadata(id, json)
        writeFile(Paths.toFile(dir, CubeWorkspace.METADATA), json.toByteArray())
        OlapMetadataBuilder.writeTo(rootPath, metadata.cubes.filter { it.id != id && it !== old } + CubeInfo(cube.name, id))
        metadata = OlapMetadataBuilder.readFrom(rootPath)
        if (old != null && old.id != id) workspaces.remove(old.id)?.close()
        val loaded = workspaces[id]
        if (loaded != null && loaded.path == dir) {
            loaded.metadataLock.enterWrite { loaded.onMetadataUpdated() }
            return loaded
        }
        workspaces.remove(id)?.close()
        return getCubeWorkspaceByCubeId(id)
    }

    /** Re-reads index.json; loaded workspaces that are closed or no longer listed are dropped. */
    @Synchronized
    fun reloadOlapMetadata() {
        metadata = OlapMetadataBuilder.readFrom(rootPath)
        workspaces.values.removeIf { ws ->
            (ws.closed || metadata.cubes.tryGetCubeNameById(ws.cubeId) != ws.metadata.name).also { if (it) ws.close() }
        }
    }

    @Synchronized
    override fun close() {
        workspaces.values.forEach { it.close() }
        workspaces.clear()
    }
}
