/*
 * A click handler that asks the system to open the dialer prefilled with the customer's phone
 * number as a tel: URI, without placing the call.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.RowScope

import com.fenlalor.storesystem.data.model.CustomerItem

/** Opens the dialer for the customer's phone number. */
internal class DialPhoneAction(
    private val thisRow: RowScope,
    private val context: Context,
    private val c: CustomerItem
) : () -> Unit {
    override fun invoke() {
        // runCatching swallows any failure to start the activity, so a tap never crashes the
        // screen.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + c.phone))
            )
        }
    }
}
