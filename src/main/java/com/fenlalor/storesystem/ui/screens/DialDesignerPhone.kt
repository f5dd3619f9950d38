/*
 * A no-argument callback that opens the phone dialer with a "tel:" URI built from this designer's
 * phone number.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import com.fenlalor.storesystem.data.model.DesignerItem

private class DialDesignerPhone(
    private val rowScope: RowScope,
    private val context: Context,
    private val designer: DesignerItem
) : Function0<Unit> {
    override fun invoke() {
        // runCatching swallows any exception from startActivity, so the tap then does nothing.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${designer.phone}")))
        }
    }
}
