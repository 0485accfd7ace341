/*
 * Lists the three actions a metadata command can carry: alter, drop, repair.
 */
package kd.bos.olapServer2.common

enum class CommandTypes { alter, drop, repair }
