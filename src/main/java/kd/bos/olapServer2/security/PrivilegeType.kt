/*
 * Privilege kinds with integer codes; only None, code 0, exists.
 */
package kd.bos.olapServer2.security

enum class PrivilegeType(val code: Int) { None(0) }
