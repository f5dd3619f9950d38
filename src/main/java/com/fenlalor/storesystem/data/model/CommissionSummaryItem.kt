/*
 * Holds one employee's commission figures; the earned and still-due totals are recomputed from the
 * stored amounts on every read.
 */
package com.fenlalor.storesystem.data.model

import kotlin.ranges.coerceAtLeast

data class CommissionSummaryItem(
    val empId: Long = 0,
    val empName: String = "",
    val role: String = "",
    val commRate: Double = 0.0,
    val salesVolume: Double = 0.0,
    val salesComm: Double = 0.0,
    val maintTickets: Int = 0,
    val maintComm: Double = 0.0,
    val alreadyPaid: Double = 0.0,
) {
    val totalEarned: Double get() = salesComm + maintComm
    /**
     * Floors at zero, so overpayment shows nothing due: earned 100 and paid 130 gives 0, not -30.
     */
    val remainingDue: Double get() = (totalEarned - alreadyPaid).coerceAtLeast(0.0)
}
