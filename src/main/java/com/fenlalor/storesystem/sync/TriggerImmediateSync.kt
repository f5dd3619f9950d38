/*
 * Runs one active-tenant sync and discards its result.
 */
package com.fenlalor.storesystem.sync

import android.content.Context

internal suspend fun triggerImmediateSync(appCtx: Context) {
    SyncCoordinator.syncActiveTenantOnce(appCtx)
}
