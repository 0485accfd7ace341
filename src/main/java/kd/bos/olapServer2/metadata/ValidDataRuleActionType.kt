/*
 * Declares four valid-data-rule action kinds, from whole rule down to set filter item.
 */
package kd.bos.olapServer2.metadata

enum class ValidDataRuleActionType {
    ValidRule, ValidSet, ValidSetDim, ValidSetFilterItem,


}
