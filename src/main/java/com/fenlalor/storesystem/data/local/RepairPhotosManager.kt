/*
 * Stores and lists JPEG photos for repair tickets in app-private storage, split by the saved sync
 * session: a cloud session gets its own tenant folder, and any other session uses one local
 * folder. Saved files are named t_kind_ticketId_phase_millis.jpg, and listing matches on that
 * prefix and the .jpg suffix, so saving and listing must keep the same naming. saveFromUri decodes
 * the image and hands it to saveBitmap.
 */
package com.fenlalor.storesystem.data.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.fenlalor.storesystem.sync.SyncCoordinator
import java.io.File
import java.io.FileOutputStream

/**
 * Storage for repair ticket photos.
 * Files are saved inside app-private storage.
 */
object RepairPhotosManager {

    private fun photosDir(context: Context): File {
        val session = SyncCoordinator.loadSavedSession(context)
        // For example, tenant 42 in cloud mode gives repair_photos/u_42.
        val dirName = if (session.isCloud) "u_${session.tenantId}" else "local"
        val dir = File(File(context.filesDir, "repair_photos"), dirName)
        dir.mkdirs()
        return dir
    }

    fun listPhotos(context: Context, kind: String, ticketId: Long): List<File> {
        // The trailing underscore keeps ticket 1 from matching the files of ticket 12.
        val prefix = "t_${kind}_${ticketId}_"
        // A null from listFiles becomes an empty list; results are newest first.
        return photosDir(context).listFiles { file ->
            file.isFile && file.name.startsWith(prefix) && file.name.endsWith(".jpg")
        }?.sortedByDescending { it.lastModified() }.orEmpty()
    }

    fun saveBitmap(
        context: Context,
        kind: String,
        ticketId: Long,
        tag: String,
        bitmap: Bitmap,
    ): File {
        // Only tags containing this marker count as after; every other tag, including an empty
        // one, is before.
        val phase = when {
            tag.contains("بعد") -> "after"
            else -> "before"
        }
        val file = File(
            photosDir(context),
            "t_${kind}_${ticketId}_${phase}_${System.currentTimeMillis()}.jpg",
        )
        FileOutputStream(file).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, stream)
        }
        return file
    }

    fun saveFromUri(
        context: Context,
        kind: String,
        ticketId: Long,
        tag: String,
        uri: Uri,
    ): File? {
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val bitmap = BitmapFactory.decodeStream(input) ?: return@use null
                saveBitmap(context, kind, ticketId, tag, bitmap)
            }
        }.getOrNull()
    }

    fun deletePhoto(file: File) {
        runCatching { file.delete() }
    }
}
