/*
 * Holds the dashboard's figures as one immutable value: sales, profit, transfer and expense
 * totals, safe balance, product and stock counts and values, and counts of open maintenance and
 * overdue installments.
 */
package com.fenlalor.storesystem.data.model

/**
 * Every field defaults to zero, so DashboardSummary() is a valid all-empty summary.
 */
data class DashboardSummary(
    val todaySales: Double = 0.0,
    val todaySalesCount: Int = 0,
    val todayProfit: Double = 0.0,
    val monthSales: Double = 0.0,
    val todayTransfers: Double = 0.0,
    val todayTransfersComm: Double = 0.0,
    val todayTransfersCount: Int = 0,
    val safeBalance: Double = 0.0,
    val productsCount: Int = 0,
    val lowStockCount: Int = 0,
    val stockCostValue: Double = 0.0,
    val stockSellValue: Double = 0.0,
    val openMaintCount: Int = 0,
    val overdueInstCount: Int = 0,
    val totalDebtsRemain: Double = 0.0,
    val todayExpenses: Double = 0.0
)
