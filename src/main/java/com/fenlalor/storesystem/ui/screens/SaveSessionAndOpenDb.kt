/*
 * Saves a session through the sync coordinator, then opens the store's writable SQLite database.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.sync.SyncCoordinator

internal fun saveSessionAndOpenDb(context: Context, offlineSess: UserSessionState): SQLiteDatabase {
    // Saving comes first, so the session is stored before any database access.
    SyncCoordinator.saveSession(context, offlineSess)
    return StoreRepository(context).openHelper().use { helper ->
        helper.writableDatabase
    }
}
