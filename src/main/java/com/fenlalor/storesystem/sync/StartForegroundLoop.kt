/*
 * Syncs the active tenant every six seconds until the given scope stops being active.
 */
package com.fenlalor.storesystem.sync

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun startForegroundLoop(scope: CoroutineScope, appCtx: Context) {
    while (scope.isActive) {
        SyncCoordinator.syncActiveTenantOnce(appCtx)
        delay(6_000)
    }
}
