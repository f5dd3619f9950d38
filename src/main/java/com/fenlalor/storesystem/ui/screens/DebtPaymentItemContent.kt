/*
 * Adds one emerald bullet line per debt payment to a lazy list, showing the payment date and the
 * amount formatted by fmtMoney.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.model.DebtPaymentItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.fmtMoney

/**
 * An empty list adds no rows.
 */
internal fun LazyListScope.DebtPaymentItemContent(items: List<DebtPaymentItem>) = items(items = items) { item ->
    Text(
        text = "• ${item.payDate}: ${fmtMoney(item.amount)}",
        color = FenlalorColors.Emerald,
        fontSize = 11.5.sp,
    )
}
