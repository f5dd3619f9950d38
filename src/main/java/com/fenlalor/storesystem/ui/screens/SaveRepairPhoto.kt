/*
 * Saves a bitmap as a repair photo for one maintenance item, passing the kind, the item's id and
 * the current photo tag, and returns the saved file.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.RepairPhotosManager
import com.fenlalor.storesystem.data.model.MaintenanceItem
import java.io.File

internal suspend fun saveRepairPhoto(
    context: Context,
    kind: String,
    item: MaintenanceItem,
    bitmap: Bitmap,
    photoTag: MutableState<String>
): File = RepairPhotosManager.saveBitmap(
    context,
    kind,
    item.id,
    photoTag.value,
    bitmap
)
