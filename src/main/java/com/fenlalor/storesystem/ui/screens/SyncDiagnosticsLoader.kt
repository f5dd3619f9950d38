/*
 * Suspends while the sync connection is diagnosed, then replaces diagLog's text with the returned
 * report.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.sync.SyncCoordinator

suspend fun loadSyncDiagnostics(context: Context, diagLog: MutableState<String>) {
    diagLog.value = SyncCoordinator.diagnoseSyncConnection(context)
}
