/*
 * Lists the three states a transaction can be in: active, committed or aborted.
 */
package kd.bos.olapServer2.transactions

enum class TransactionStatus {
    Active,
    Committed,
    Aborted
}
