package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools

/**
 * Restores one cube from a `<cube>.backup` into `<rootPath>/<cubeName>`, then makes it known to the workspace under
 * [cubeId].
 */
class CubeRecovery(
        private val olapWorkspace: OlapWorkspace,
        private val cubeName: String,
        private val rootPath: String,
        private val inputStream: DataInputStream,
        private val cubeId: Int) {

    fun recovery() {
        val cubePath = Paths.get(rootPath, cubeName).toString()
        val cubeDir = Paths.toFile(cubePath)
        val created = !cubeDir.exists()
        FileTools.autoMakeDir(cubePath)
        val cube = try {
            restore(cubePath)
            CubeBuilder.fromJson(Paths.toFile(cubePath, "metadata.json").readText()).build()
        } catch (e: Throwable) {
            // A directory this restore created holds only part of the cube.
            if (created) FileTools.deleteDir(cubeDir)
            throw e
        }
        olapWorkspace.saveCube(cube, cubeId)
    }

    private fun restore(cubePath: String) {
        val fileVersion = inputStream.readInt()
        val properties = ByteArray(5).also { inputStream.readFully(it) }
        val count = inputStream.readInt()
        val items = ArrayList<BaseRecovery>(count)
        try {
            repeat(count) {
                items.add(when (BackupFileType.fromValue(inputStream.readUnsignedByte())) {
                    BackupFileType.Key -> KeyFileRecovery(inputStream, fileVersion)
                    else -> FileRecovery(inputStream, cubePath, fileVersion)
                })
            }
            val decoder = Decoder()
            check(decoder.SetDecoderProperties(properties)) { "Corrupt backup header of cube $cubeName" }
            for (item in items) {
                CancellableToken.continueToken.canContinue()
                if (item is KeyFileRecovery) item.writeToTemp(decoder) else (item as IRecoveryItem).recovery(decoder)
            }
            val baseDir = Paths.toFile(cubePath)
            for (item in items.filterIsInstance<KeyFileRecovery>()) {
                val target = Paths.toFile(Paths.get(cubePath, item.relativePath.replace('\\', '/')).toAbsolutePath().toString())
                require(target.toPath().startsWith(baseDir.toPath())) {
                    "Entry path is outside the cube directory: ${item.relativePath}"
                }
                target.parentFile.mkdirs()
                Files.copy(item.getFilePath().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            items.forEach { if (it is KeyFileRecovery) it.close() }
        }
    }
}
