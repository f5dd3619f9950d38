/*
 * Orders commission summaries by totalEarned with the highest first, by passing o2 before o1 to
 * compareValues.
 */
package com.fenlalor.storesystem.data.local

import com.fenlalor.storesystem.data.model.CommissionSummaryItem

class CommissionSummaryDescendingComparator : Comparator<CommissionSummaryItem> {
    override fun compare(o1: CommissionSummaryItem, o2: CommissionSummaryItem): Int {
        return compareValues(
            o2.totalEarned,
            o1.totalEarned
        )
    }
}
