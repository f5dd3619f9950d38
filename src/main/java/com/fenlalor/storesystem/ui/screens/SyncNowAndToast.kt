package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import com.fenlalor.storesystem.sync.SyncCoordinator

internal suspend fun syncNowAndToast(context: Context) {
    // The first result value is ignored; only the message reaches the user.
    val (_, message) = SyncCoordinator.syncNowWithFeedback(context)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
