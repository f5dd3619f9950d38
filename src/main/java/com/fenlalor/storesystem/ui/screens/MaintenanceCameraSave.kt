/*
 * Saves a camera bitmap as a repair photo for a maintenance item on the IO dispatcher, then bumps
 * the refresh counter and shows a toast naming the photo tag.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.MaintenanceItem

internal suspend fun saveCameraPhoto(
    context: Context,
    kind: String,
    t: MaintenanceItem,
    bmp: Bitmap,
    photoTag: MutableState<String>,
    photosRefreshTick: MutableIntState
) {
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        saveRepairPhoto(context, kind, t, bmp, photoTag)
    }
    // This runs back on the caller's dispatcher after the IO block returns; changing this state
    // recomposes anything that reads it.
    photosRefreshTick.intValue++
    android.widget.Toast.makeText(
        context,
        "تم حفظ صورة الجهاز (${photoTag.value}) ✓",
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
