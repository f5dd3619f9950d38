/*
 * Suspending wrapper that runs the blocking accessory deletion on the IO dispatcher, keeping
 * repository work off the caller's thread.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAccessoryInBackground(repository: StoreRepository, acc: ComputerAccessoryItem) {
    withContext(Dispatchers.IO) {
        deleteAccessorySoft(repository, acc)
    }
}
