/*
 * Loads the saved session, normalizes its base URL, asks the shared cloud client for a health
 * result and returns it.
 */
package com.fenlalor.storesystem.sync

import android.content.Context
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.data.net.ServerHealthResult

internal suspend fun checkServerHealth(context: Context): ServerHealthResult {
    val session = SyncCoordinator.loadSavedSession(context)
    val bu = FenlalorCloudClient.normalizeBaseUrl(session.baseUrl)
    val result = SyncCoordinator.client.checkServerHealth(bu)
    // Published before returning, so readers of _serverHealth see the same result the caller gets.
    SyncCoordinator._serverHealth.value = result
    return result
}
