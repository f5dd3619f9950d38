/*
 * Renders the blue tracking-link button for a list item. Clicking it runs an
 * OpenTrackingLinkAction that holds the given context and URL.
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
import com.fenlalor.storesystem.ui.theme.FenlalorColors

@Composable
internal fun LazyItemScope.OpenTrackingLinkButton(
    context: Context,
    trackUrl: String,
) {
    // With scope, context and trackUrl as keys, a changed URL yields a fresh action. Unchanged
    // inputs keep the same instance across recompositions.
    val openTrackingLinkAction = remember(this, context, trackUrl) {
        OpenTrackingLinkAction(this, context, trackUrl)
    }
    Surface(
        onClick = openTrackingLinkAction,
        shape = RoundedCornerShape(10.dp),
        color = FenlalorColors.blue.copy(alpha = 0.14f),
        border = BorderStroke(0.8.dp, FenlalorColors.blue.copy(alpha = 0.42f)),
    ) {
        Text("فتح رابط التتبع")
    }
}
