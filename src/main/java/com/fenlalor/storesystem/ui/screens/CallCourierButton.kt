/*
 * Renders a violet-tinted, bordered surface labelled for calling the courier. A click runs a
 * CallCourierAction built from the list item's scope, the context and the order item.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors

@Composable
internal fun LazyItemScope.CallCourierButton(
    context: Context,
    item: DeliveryOrderItem,
) {
    // Keyed on scope, context and item, so recompositions reuse one action instance. A new action
    // is built only when one of those three values changes.
    val callCourierAction = remember(this, context, item) {
        CallCourierAction(this, context, item)
    }
    Surface(
        onClick = callCourierAction,
        shape = RoundedCornerShape(10.dp),
        color = FenlalorColors.violet.copy(alpha = 0.14f),
        border = BorderStroke(0.8.dp, FenlalorColors.violet.copy(alpha = 0.4f)),
    ) {
        Text("اتصال بالكابتن")
    }
}
