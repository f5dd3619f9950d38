/*
 * Draws one repair photo tile inside a column: the bitmap fills a rounded box, with a label pill
 * and a delete button laid over its top edge. Deleting removes the photo file through
 * RepairPhotosManager, then bumps a counter shared with the caller, so composables that read it
 * recompose. The tile holds no state of its own beyond the remembered delete action.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.data.local.RepairPhotosManager
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.StatusPill
import java.io.File

/**
 * As a ColumnScope extension it can only be placed inside a Column, and its box fills whatever
 * space the parent gives it.
 */
@Composable
internal fun ColumnScope.MaintenanceCardContent(
    bitmap: ImageBitmap?,
    isAfter: Boolean,
    file: File,
    photosRefreshTick: MutableIntState
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // With a null bitmap, no image is drawn and only the pill and button show.
        bitmap?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )
        }
        // SpaceBetween puts the pill and the delete button at opposite ends of the top edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp)
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // isAfter picks both the label text and the colour, emerald for one state and amber
            // for the other.
            StatusPill(
                if (isAfter) "بعد" else "قبل",
                if (isAfter) FenlalorColors.emerald else FenlalorColors.amber
            )
            // The delete action is only rebuilt when the photo file changes
            val onDelete: () -> Unit = remember(file) {
                {
                    RepairPhotosManager.deletePhoto(file)
                    // The counter is bumped right after the delete call, so readers of the shared
                    // state see the change.
                    photosRefreshTick.intValue++
                }
            }
            // The button is kept small at 26dp with a mostly opaque rose fill.
            FilledIconButton(
                onClick = onDelete,
                modifier = Modifier.size(26.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = FenlalorColors.rose.copy(alpha = 0.85f),
                    contentColor = Color.White
                )
            ) {
                // With a null description, accessibility services read no label for this icon.
                Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(14.dp))
            }
        }
    }
}
