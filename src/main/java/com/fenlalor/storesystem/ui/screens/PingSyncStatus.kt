package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.sync.SyncCoordinator

suspend fun pingSyncStatus(context: Context, pingStatus: MutableState<String>) {
    val result = SyncCoordinator.diagnoseSyncConnection(context)
    // Set only after the diagnosis returns; if it throws, the status stays unchanged.
    pingStatus.value = result
}
