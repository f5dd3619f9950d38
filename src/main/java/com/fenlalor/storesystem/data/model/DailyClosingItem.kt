package com.fenlalor.storesystem.data.model

/**
 * Totals and the difference are stored as given; nothing in this class recomputes them from the
 * cash and machine amounts.
 */
data class DailyClosingItem(
    val id: Long = 0,
    val syncUid: String = "",
    val closingDate: String = "",
    val safeAmount: Double = 0.0,
    val cashAmount: Double = 0.0,        // المبلغ النقدي
    val machineAmount: Double = 0.0,      // مبلغ نقاط البيع (شبكة)
    val totalActual: Double = 0.0,        // الإجمالي الفعلي
    val totalExpected: Double = 0.0,      // الإجمالي المتوقع
    val diffAmount: Double = 0.0,         // الفرق بين الإجمالي الفعلي والمتوقع
    val notes: String = ""
)
