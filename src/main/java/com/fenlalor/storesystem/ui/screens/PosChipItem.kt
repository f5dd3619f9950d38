/*
 * Draws one payment-method chip per index of items. All chips share paymentMethodDelegate: a chip
 * shows as selected when that state equals its string. A click goes to posPaymentChipAction along
 * with finalTotal and receivedStrDelegate.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.fenlalor.storesystem.R

class PosChipItem(
    private val items: List<String>,
    private val finalTotal: Double,
    private val paymentMethodDelegate: MutableState<String>,
    private val receivedStrDelegate: MutableState<String>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val m = items[index]
        FilterChip(
            selected = paymentMethodDelegate.value == m,
            onClick = remember(m, finalTotal) { posPaymentChipAction(m, finalTotal, paymentMethodDelegate, receivedStrDelegate) },
            label = { Text(stringResource(when (m) {
                // Any string that matches none of these three constants falls back to the credit
                // label.
                PaymentMethods.CASH -> R.string.payment_cash
                PaymentMethods.CARD -> R.string.payment_card
                PaymentMethods.TRANSFER -> R.string.payment_transfer
                else -> R.string.payment_credit
            }), fontWeight = FontWeight.SemiBold) },
        )
    }
}
