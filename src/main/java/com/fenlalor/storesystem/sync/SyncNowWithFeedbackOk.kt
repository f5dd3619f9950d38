/*
 * Runs one active-tenant sync with the application context and returns whether it succeeded.
 */
package com.fenlalor.storesystem.sync

import android.content.Context

internal suspend fun syncNowWithFeedbackOk(context: Context): Boolean {
    val app = context.applicationContext
    return SyncCoordinator.syncActiveTenantOnce(app)
}
