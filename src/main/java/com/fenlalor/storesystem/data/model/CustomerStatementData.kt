/*
 * Groups a customer's sales, debts and installments, and recomputes the summed totals on every
 * property read.
 */
package com.fenlalor.storesystem.data.model

data class CustomerStatementData(
    val customer: CustomerItem,
    val sales: List<SaleItem> = emptyList(),
    val debts: List<DebtItem> = emptyList(),
    val installments: List<InstallmentItem> = emptyList()
) {
    val totalSalesVolume: Double
        get() = sales.sumOf { it.total }
        
    /**
     * Overpaid debts add zero instead of reducing the sum, e.g. amount 100 and paid 120 contribute
     * 0.
     */
    val totalDebtsRemain: Double
        get() = debts.sumOf { (it.amount - it.paid).coerceAtLeast(0.0) }

    val totalInstallmentsRemain: Double
        get() = installments.sumOf { (it.total - it.downPayment - it.paidTotal).coerceAtLeast(0.0) }
}
