package kd.bos.olapServer2.function

/**
 * Describes a function's inputs and outputs. `olapLevel`: it can be called without a cube;
 * `cubeLevel`: it can be called on a cube.
 */
internal class FunctionInfo(val name: String, val description: String, val olapLevel: Boolean, val cubeLevel: Boolean) {
    val parameters = mutableListOf<ParameterItem>()
    val results = mutableListOf<ResultItem>()

    fun addParameter(item: ParameterItem): FunctionInfo {
        parameters.add(item)
        return this
    }

    fun addResult(item: ResultItem): FunctionInfo {
        results.add(item)
        return this
    }

    class ParameterItem(val name: String, val description: String?, val type: String = "string")

    class ResultItem(val name: String, val description: String?, val type: String)
}
