/*
 * Holds every user-facing message as a constant whose text is also its key, and builds exceptions
 * from them. Each get...Exception function formats the key with its arguments and wraps the result
 * in the exception type its name gives. The function returns the exception, so the caller throws
 * it. Arguments fill the `%s` slots from left to right, so their order must follow the wording of
 * the constant.
 */
package kd.bos.olapServer2.tools

import kd.bos.olapServer2.common.NotSupportedException

/**
 * All user-facing messages. A message is its own key; `%s` marks the arguments callers pass.
 * A key with no arguments is used as it is, so finished text (with any `%`) passes through.
 */
object Res {
    const val BackupUtilExcetion_4 = "Backup failed: redo file %s does not exist."
    const val CommonException_7 = "Action %s is not supported."
    /**
     * Takes two arguments in order: the measure, then the cube. If they are swapped, the message
     * is wrong but still well formed.
     */
    const val MeasureMetadataCommandException_3 = "Cannot delete the data files of measure %s in cube %s."
    const val MetadataEventException_1 = "Cannot delete directory %s."
    const val MetadataCollectionException_1 = "%s does not exist in %s."
    const val MetadataCollectionException_2 = "Name %s appears more than once in %s."
    /**
     * Takes two arguments: the dimension first, then the member.
     */
    const val MemberMetadataCommandException_3 = "Cannot drop a member of dimension %s (member %s): rows still reference it."
    const val OlapBackupException_1 = "No total backup found in backup path %s."
    const val OlapRecoveryException_2 = "No backup to recover from in backup path %s."
    const val OlapRecoveryException_3 = "Invalid increment recovery range: start %s, end %s."
    const val CubeWorkspaceException_1 = "Row partition keys %s match no partition of cube %s."
    /**
     * Takes three arguments in order: the dimension, the row count, then the cube.
     */
    const val DimensionMetadataCommandException_1 = "Dimension %s needs a member for the %s rows cube %s already holds."
    const val OlapWorkspaceException_1 = "No cube has id %s."
    /**
     * Has no `%s`, so it is passed without arguments and comes back unchanged.
     */
    const val OlapWorkspaceException_2 = "Total recovery needs an empty workspace, but it has cubes."
    const val OlapWorkspaceException_5 = "Total backup path %s does not exist."
    /**
     * Takes three arguments: the workspace, the start LSN, then the end LSN.
     */
    const val OlapWorkspaceException_6 = "Workspace %s has a pending recovery range: start LSN %s, end LSN %s."
    const val OlapWorkspaceException_7 = "Backup file %s does not exist."
    /**
     * Takes two arguments: the cube id that was looked for, then the expected cube.
     */
    const val OlapWorkspaceException_8 = "After recovery no cube has id %s (expected cube %s)."
    const val OlapWorkspaceException_9 = "After recovery cube id %s should be named %s, but is named %s."
    /**
     * Takes one argument, the path. For example, "a..b" gives: Path a..b is not allowed: it
     * contains "..".
     */
    const val PathsException_1 = "Path %s is not allowed: it contains \"..\"."
    const val ReplicationManagerException_1 = "Redo replay failed."
    const val SeqLog7zEntryException_1 = "Compressed sequence log file %s could not be written or read."
    const val SeqLogRecordReaderException_1 = "No sequence log reader for record type %s."
    const val SeqLogStrategyException_1 = "No sequence log name strategy for record type %s."
    const val StringValidatorException_1 = "Name '%s' is invalid: it must not be empty or contain '.'."
    const val StringValidatorException_2 = "Owner name %s does not belong to cube %s."
    /**
     * Takes three arguments: the dimension, the cube, then a third value shown in parentheses.
     */
    const val ValidDataRuleBuilderException_1 = "Dimension %s does not exist in cube %s (%s)."
    const val ValidDataRuleBuilderException_2 = "Member %s does not exist in dimension %s (%s)."
    /**
     * Takes one argument, the name of the value that was empty.
     */
    const val ValidDataRuleBuilderException_3 = "%s must not be empty."
    const val ValidDataRuleMetadataCommandException_1 = "Cube %s: invalid valid data rule command %s."
    const val ValidDataRuleMetadataCommandException_2 = "Valid data rule rebuild did not finish: the cube stayed busy."
    const val ValidDataRuleMetadataCommandException_3 = "Valid data rule %s does not exist."
    const val ValidSetMetadataCommandException_1 = "Every item of a valid set command must be a valid set item."
    const val cubeWorkspaceNullException = "This function needs a cube workspace."
    const val funtionManagerException_1 = "Function %s is already registered."
    const val funtionManagerException_2 = "Function %s does not exist."
    const val redoTypeException_1 = "Redo type code %s is not supported."
    /**
     * The description and parameter texts from here down carry no `%s`, except
     * metadataNamesFunctionExecutorException_1. When passed with no arguments, format returns them
     * unchanged.
     */
    const val validDataRulesMetadataFunctionExecutorDescription = "Gets the metadata of the cube's valid data rules."
    const val validDataRulesMetadataFunctionExecutorParam_1 = "Path of the element: rule, rule.validSet or rule.validSet.dimension; empty for the cube."
    const val validDataRulesMetadataFunctionExecutorParam_2 = "Whether to return the element's children."
    const val aggShieldRuleFunctionExecutorDescription = "Gets the valid data rules that shield rows from aggregation and how many rows each partition shields."
    const val cubeCountFunctionExecutorDescription = "Gets the number of cubes."
    const val cubeStructureFunctionExecutorDescription = "Gets the cube's structure: dimensions, measures, partition dimensions and valid data rules."
    const val cubeZipInfoFunctionExecutorDescription = "Gets the cube's files with their lengths and the total length."
    const val dBStructureFunctionExecutorDescription = "Gets the root path and the cubes of the OLAP workspace."
    const val defaultValidDataRuleFunctionExecutorDescription = "Gets a valid data rule's valid sets with their filters."
    const val defaultValidDataRuleFunctionExecutorParam_1 = "Name of the valid data rule."
    const val dynamicInfoFunctionExecutorDescription = "Gets the runtime state of the cube, or of the server without a cube."
    const val factorFunctionExecutorDescription = "Gets the cube's storage factors: split count and row count."
    const val healthReportFunctionExecutorDescription = "Gets the committed health reports."
    const val healthReportFunctionExecutorParam_1 = "Level of the reports (Warning or Error); empty for all."
    const val memberInfoFunctionExecutorDescription = "Gets a member's name and global ID."
    const val memberInfoFunctionExecutorParam_1 = "Name of the dimension."
    const val memberInfoFunctionExecutorParam_2 = "Name of the member."
    const val metadataNamesFunctionExecutorDescription = "Gets the names of the cubes, or of the cube's dimensions, members or valid data rules."
    const val metadataNamesFunctionExecutorParam_1 = "Metadata type: Cube, Dimension, Member or ValidDataRule."
    const val metadataNamesFunctionExecutorParam_2 = "Name of the dimension whose members are listed."
    const val metadataNamesFunctionExecutorException_1 = "Metadata type %s is not supported."
    const val partitionFunctionExecutorDescription = "Gets the cube's partition dimensions and each partition's row count."
    const val propertyFunctionExecutorDescription = "Gets a property of the cube, or of the workspace without a cube."
    const val propertyFunctionExecutorParam_1 = "Name of the property."
    const val threadTracesFunctionExecutorDescription = "Gets each thread's name, state and stack."
    const val threadTracesFunctionExecutorParam_1 = "Thread name prefix; empty for all threads."

    /**
     * With no arguments, the key is returned as it is and skips String.format. This means text
     * holding a `%` that is not a format specifier cannot raise a formatting exception. With
     * arguments, String.format fills `%s` from left to right. Extra arguments are ignored, and too
     * few throw MissingFormatArgumentException. Example: StringValidatorException_1 with "a.b"
     * gives Name 'a.b' is invalid: it must not be empty or contain '.'.
     */
    private fun format(key: String, args: Array<out Any?>): String =
        if (args.isEmpty()) key else String.format(key, *args)

    /**
     * Builds the exception but does not throw it, so callers write `throw
     * Res.getRuntimeException(...)`, as StringValidator does.
     */
    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException = RuntimeException(format(key, args))

    /**
     * Formats the message like the other builders and wraps it in the project's
     * NotSupportedException.
     */
    fun getNotSupportedException(key: String, vararg args: Any?): NotSupportedException =
        NotSupportedException(format(key, args))

    fun getIllegalArgumentException(key: String, vararg args: Any?): IllegalArgumentException =
        IllegalArgumentException(format(key, args))

    /**
     * Returns a NullPointerException that carries the formatted message; it does not throw it.
     */
    fun getNullPointerException(key: String, vararg args: Any?): NullPointerException =
        NullPointerException(format(key, args))
}
