/*
 * Immutable snapshot of sync progress, with a fixed Arabic default status text, an error flag and
 * detail, the last sync time and a dirty count.
 */
package com.fenlalor.storesystem.data.model

data class SyncStatusState(
    val syncing: Boolean = false,
    val statusText: String = "جاهز",
    val isError: Boolean = false,
    val lastSyncTime: String = "",
    val dirtyCount: Int = 0,
    val lastErrorDetail: String = ""
)
