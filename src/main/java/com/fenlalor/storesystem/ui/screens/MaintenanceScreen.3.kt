package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.MaintenanceItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers used by the maintenance screen: a camera launch with a failure toast
// and a coroutine launcher that queries the repository and stores the result.
// The screen composable itself is declared elsewhere in the same file.

// Starts the camera; shows a toast when no camera activity is available.
private fun RowScope.launchCamera(
    launcher: ManagedActivityResultLauncher<Void?, *>,
    context: Context
) {
    // Any throwable from the launch is caught so a missing camera activity shows a toast instead
    // of crashing the screen.
    val result = runCatching { launcher.launch(null) }
    if (result.exceptionOrNull() != null) {
        Toast.makeText(context, "الكاميرا غير متاحة", Toast.LENGTH_SHORT).show()
    }
}

private fun launchMaintenanceQuery(
    scope: CoroutineScope,
    repository: StoreRepository,
    query: String,
    items: MutableState<List<MaintenanceItem>>
) {
    // Each call starts an independent coroutine, so overlapping queries are not cancelled and
    // whichever finishes last sets the list.
    scope.launch {
        // The whole list is replaced rather than merged.
        items.value = repository.getMaintenanceByCustomer(query)
    }
}
