/*
 * Opens the tracking URL in whichever app handles ACTION_VIEW for it. It shows a short toast when
 * starting that activity fails.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * فتح رابط التتبع، مع تنبيه عند التعذر.
 */
internal class OpenTrackingLinkAction(
    private val scope: LazyItemScope,
    private val context: Context,
    private val trackUrl: String,
) : () -> Unit {
    override fun invoke() {
        // runCatching catches any exception thrown while starting the activity, so a missing
        // handler leads to the toast rather than a crash.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(trackUrl)))
        }.onFailure {
            Toast.makeText(context, "تعذر فتح رابط التتبع", Toast.LENGTH_SHORT).show()
        }
    }
}
