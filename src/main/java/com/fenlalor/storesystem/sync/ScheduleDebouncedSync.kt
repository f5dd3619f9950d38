/*
 * Runs one active-tenant sync after a bounded delay.
 */
package com.fenlalor.storesystem.sync

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun scheduleDebouncedSync(delayMs: Long, appCtx: Context) {
    // Clamped to 100..5000 ms, so 50 waits 100 ms and 9000 waits 5000 ms.
    delay(delayMs.coerceIn(100L, 5_000L))
    SyncCoordinator.syncActiveTenantOnce(appCtx)
}
