/*
 * Walks the cube's folder on disk and reports each file's relative path and length as JSON, plus
 * the byte total.
 */
package kd.bos.olapServer2.function

import java.io.File
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * The files under the cube's directory (paths relative to it, with "/"), their lengths and the total.
 */
internal class CubeZipInfoFunctionExecutor : IFunctionExecutor {
    override val name = "getCubeZipInfo"
    override val description = Res.cubeZipInfoFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false, true)
                .addResult(FunctionInfo.ResultItem("files", null, "string"))
                .addResult(FunctionInfo.ResultItem("totalLength", null, "int"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // The folder is the workspace root joined with the cube name; throws when called without a
        // cube.
        val dir = File(olapWorkspace.rootPath, requireCube(cubeWorkspace).metadata.name)
        // Only files are kept, directories are skipped; sorting by the "/"-separated relative path
        // gives the same order on every platform, e.g. "data\a.bin" is written and sorted as
        // "data/a.bin".
        val files = dir.walkTopDown().filter { it.isFile }.map { it.relativeTo(dir).invariantSeparatorsPath to it.length() }.sortedBy { it.first }.toList()
        val bag = PropertyBag()
        bag["files"] = toJson(files.map { mapOf("path" to it.first, "length" to it.second) })
        // Lengths are Longs, so the total is a Long; a folder with no files gives "0".
        bag["totalLength"] = files.sumOf { it.second }.toString()
        return bag
    }
}
