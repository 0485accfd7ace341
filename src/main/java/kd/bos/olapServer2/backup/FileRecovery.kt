/*
 * Restores one backed-up file under cubePath. relativePath is split into segments, each missing
 * directory segment is created in turn, and the decoded data is written to the last segment. The
 * canonical path of every directory and of the final file must lie within the canonical cube
 * directory, otherwise require throws and nothing is written there.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer2.common.Paths

internal class FileRecovery(inputStream: DataInputStream, private val cubePath:String, fileVersion: Int):
        BaseRecovery(inputStream, fileVersion), IRecoveryItem{
    override fun recovery(decoder: Decoder) {
        val path = splitPath(this.relativePath)
        var targetPath = Paths.get(cubePath)//待创建的目录路径
        // Canonical form lets the check compare it against the canonical paths of child entries.
        val baseDir = Paths.toFile(targetPath.toAbsolutePath().toString()).canonicalFile
        //创建目录
        path.forEachIndexed{ index, s ->
            if (index < path.size - 1)
            {
                // For "dim\\a\\b.dat" this step visits dim, then dim\\a, and the file b.dat is
                // written into the last one.
                targetPath = Paths.get(targetPath.toString(), s)
                val file = Paths.toFile(targetPath.toAbsolutePath().toString())
                requireInside(baseDir, file)
                if (!file.exists())
                    // mkdir makes one level only, which is enough because the parent was created
                    // in the previous iteration.
                    file.mkdir()
            }
        }

        //写数据
        val filePath = Paths.toFile(targetPath.toString(), path[path.size-1])
        requireInside(baseDir, filePath)
        this.writeToFile(decoder, filePath)
    }

    private fun requireInside(baseDir: File, file: File) {
        // Path.startsWith compares whole name elements, so a sibling like "cube2" does not count
        // as inside "cube".
        require(file.canonicalFile.toPath().startsWith(baseDir.toPath())) {
            "Entry path is outside the cube directory: ${this.relativePath}"
        }
    }

    /**
     * Splits on both '/' and '\\'; for example, "a/b\\c" gives [a, b, c].
     */
    private fun splitPath(path: String): Array<String> {
        val ret = ArrayList<String>()

        var startPos = 0
        for (pos in path.indices)
        {
            if ((path[pos] == '/' || path[pos] == '\\') && pos > startPos)
            {
                ret.add(path.substring(startPos, pos))
                startPos = pos + 1
            }
        }

        if (path.length > startPos) ret.add(path.substring(startPos, path.length))

        return ret.toTypedArray()
    }
}
