package com.fenlalor.storesystem.data.model

/**
 * Financial breakdown with per-section totals.
 */
data class FinancialBreakdown(
    val salesRevenue: Double = 0.0,
    val salesCogs: Double = 0.0,
    val returnsTotal: Double = 0.0,
    val maintenanceIncome: Double = 0.0,
    val maintenanceParts: Double = 0.0,
    val softwareIncome: Double = 0.0,
    val commissionsIncome: Double = 0.0,
    val expensesTotal: Double = 0.0,
    val payrollTotal: Double = 0.0,
    val netProfit: Double = 0.0,
    val safeBalance: Double = 0.0,
    val stockCostValue: Double = 0.0,
    val stockSellValue: Double = 0.0,
    val debtsRemain: Double = 0.0,
    val suppliersPayable: Double = 0.0
)
