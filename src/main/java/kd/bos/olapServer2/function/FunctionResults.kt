package kd.bos.olapServer2.function

import com.fasterxml.jackson.databind.ObjectMapper
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

// Shared by the executors: lists and objects (maps, lists, strings, numbers) become JSON text.
private val mapper = ObjectMapper()

internal fun toJson(value: Any?): String = mapper.writeValueAsString(value)

/** A true flag is written as "true"; false removes the key. */
internal fun PropertyBag.setFlag(key: String, value: Boolean) {
    if (value) this[key] = "true" else remove(key)
}

internal fun requireCube(cubeWorkspace: CubeWorkspace?): CubeWorkspace =
        cubeWorkspace ?: throw Res.getNullPointerException(Res.cubeWorkspaceNullException)
