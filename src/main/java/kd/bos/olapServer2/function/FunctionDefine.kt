/*
 * Pairs a function's name and description; equality is by content.
 */
package kd.bos.olapServer2.function

internal data class FunctionDefine(val name: String, val description: String)
