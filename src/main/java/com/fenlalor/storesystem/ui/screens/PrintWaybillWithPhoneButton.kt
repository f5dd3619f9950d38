/*
 * Renders the cyan button that prints the waybill with the shop phone. Its click runs a
 * PrintWaybillWithPhoneAction over the item, URL, context and both shop-state holders.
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
internal fun LazyItemScope.PrintWaybillWithPhoneButton(
    item: DeliveryOrderItem,
    trackUrl: String,
    context: Context,
    shopName: MutableState<String>,
    shopPhone: MutableState<String>,
) {
    // Only item, trackUrl and context are keys, so both state holders are captured when the action
    // is built. The action reads their values on each click, so text edits need no rebuild, but
    // passing a different MutableState instance does not reach it.
    val printWaybillWithPhoneAction = remember(item, trackUrl, context) {
        PrintWaybillWithPhoneAction(item, trackUrl, context, shopName, shopPhone)
    }
    Surface(
        onClick = printWaybillWithPhoneAction,
        shape = RoundedCornerShape(10.dp),
        color = FenlalorColors.cyan.copy(alpha = 0.14f),
        border = BorderStroke(0.8.dp, FenlalorColors.cyan.copy(alpha = 0.42f)),
    ) {
        Text("طباعة مع الهاتف والشعار")
    }
}
