/*
 * Shows one photo file from the list as a 145 dp card in a lazy list row, bordered emerald for
 * after photos and amber otherwise, and hands the card body plus the shared refresh tick to
 * MaintenanceCardContent.
 */
package com.fenlalor.storesystem.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import java.io.File

@Composable
internal fun LazyItemScope.MaintenanceScreenItemContent(
    items: List<File>,
    photosRefreshTick: MutableIntState,
    idx: Int,
) {
    // idx must lie within items, or this throws.
    val f = items[idx]
    // Keyed on the path, so decoding reruns only when this row shows another file; imageBitmap is
    // null if decoding fails.
    val imageBitmap = remember(f.absolutePath) {
        BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap()
    }
    // Photos taken after the repair carry "_after_" in their file name
    val after = f.name.contains("_after_")
    FenlalorCard(
        Modifier.width(145.dp),
        borderColor = if (after) FenlalorColors.emerald else FenlalorColors.amber,
    ) {
        MaintenanceCardContent(imageBitmap, after, f, photosRefreshTick)
    }
}
