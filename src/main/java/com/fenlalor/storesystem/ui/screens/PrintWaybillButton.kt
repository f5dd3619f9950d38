/*
 * Renders the gold button that prints a shipping waybill. Its click runs a PrintWaybillAction
 * given the order item, tracking URL, tracking code, shop-name state and context.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors

@Composable
internal fun LazyItemScope.PrintWaybillButton(
    item: DeliveryOrderItem,
    trackUrl: String,
    context: Context,
    trackCode: String,
    shopName: MutableState<String>,
) {
    // shopName is passed in but is not a key, so the action keeps the MutableState instance it was
    // built with. Only a change to item, trackUrl, context or trackCode rebuilds it.
    val printWaybillAction = remember(item, trackUrl, context, trackCode) {
        // PrintWaybillAction takes context last and trackCode before shopName, which differs from
        // this function's parameter order.
        PrintWaybillAction(item, trackUrl, trackCode, shopName, context)
    }
    Surface(
        onClick = printWaybillAction,
        shape = RoundedCornerShape(10.dp),
        color = FenlalorColors.gold.copy(alpha = 0.14f),
        border = BorderStroke(0.8.dp, FenlalorColors.gold.copy(alpha = 0.42f)),
    ) {
        Text("طباعة بوليصة الشحن")
    }
}
