/*
 * Reports whether the server at the saved session's normalized base URL answers a ping from the
 * shared cloud client.
 */
package com.fenlalor.storesystem.sync

import android.content.Context
import com.fenlalor.storesystem.data.net.FenlalorCloudClient

internal suspend fun pingServer(context: Context): Boolean {
    val session = SyncCoordinator.loadSavedSession(context)
    return SyncCoordinator.client.ping(FenlalorCloudClient.normalizeBaseUrl(session.baseUrl))
}
