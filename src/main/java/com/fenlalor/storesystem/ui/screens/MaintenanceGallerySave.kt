/*
 * Copies a gallery image, given by Uri, into the repair photos stored under the maintenance item's
 * id and the current photo tag, doing the work on the IO dispatcher.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.MaintenanceItem

internal suspend fun saveGalleryPhoto(
    context: Context,
    kind: String,
    t: MaintenanceItem,
    uri: Uri,
    photoTag: MutableState<String>,
    photosRefreshTick: MutableIntState
) {
    val saved = kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.IO
    ) {
        com.fenlalor.storesystem.data.local.RepairPhotosManager.saveFromUri(
            context,
            kind,
            t.id,
            photoTag.value,
            uri
        )
    }
    // A null result means nothing was saved, so the counter is left unchanged and no toast
    // appears, unlike the camera path, which always confirms.
    if (saved != null) {
        photosRefreshTick.intValue++
        android.widget.Toast.makeText(
            context,
            "تم إرفاق الصورة بنجاح ✓",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
