/*
 * Opens the device dialer with the courier's number prefilled, as a function object that a Compose
 * click handler can take directly.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import com.fenlalor.storesystem.data.model.DeliveryOrderItem

/**
 * يفتح لوحة الاتصال برقم المندوب.
 */
internal class CallCourierAction(
    private val scope: LazyItemScope,
    private val context: Context,
    private val item: DeliveryOrderItem,
) : () -> Unit {
    override fun invoke() {
        // ACTION_DIAL only fills in the number and the user still places the call. Any exception
        // from starting the activity is dropped without a message, unlike the tracking-link
        // action.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.courierPhone}")))
        }
    }
}
