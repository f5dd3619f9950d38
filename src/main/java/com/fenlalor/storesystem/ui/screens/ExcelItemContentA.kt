/*
 * Draws the list entry at index nt as a card filled by ExcelCardBody, bordered in the entry's tint
 * at 40% opacity.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.ExcelItemContentA(
    items: List<Any>,
    nt: Int,
    coroutineScope: CoroutineScope,
    context: Context
) {
    // Throws if the entry at nt is not an ExportDatasetSpec or nt is out of range.
    val spec = items[nt] as ExportDatasetSpec
    FenlalorCard(borderColor = spec.tint.copy(alpha = 0.4f)) {
      ExcelCardBody(spec, coroutineScope, context)
    }
}
