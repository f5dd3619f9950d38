/*
 * Holds one snapshot of store figures: sales, profit, expenses, maintenance, damage losses,
 * delivery revenue, and lists for payments, top products and daily sales. Every field defaults to
 * zero or an empty list, so a blank instance means no data.
 */
package com.fenlalor.storesystem.data.model

/**
 * As a data class it gets value equality and copy(), so a new snapshot can be built from an
 * earlier one.
 */
data class ExecutiveAnalytics(
    val salesRevenue: Double = 0.0,
    val salesCount: Int = 0,
    val grossProfit: Double = 0.0,
    val expensesTotal: Double = 0.0,
    val maintRevenue: Double = 0.0,
    val maintNetProfit: Double = 0.0,
    val damagedLoss: Double = 0.0,
    val deliveryRevenue: Double = 0.0,
    val netProfit: Double = 0.0,
    val profitMarginPct: Double = 0.0,
    val avgTicket: Double = 0.0,
    val paymentBreakdown: List<Pair<String, Double>> = emptyList(),
    val topProducts: List<TopProductStat> = emptyList(),
    val dailySales: List<Pair<String, Double>> = emptyList(),
)
