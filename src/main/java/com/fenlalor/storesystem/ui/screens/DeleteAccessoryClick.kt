/*
 * Zero-argument click callback that launches the deletion of one captured accessory in the given
 * scope.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteAccessoryClick(
    private val scope: CoroutineScope,
    private val repository: StoreRepository,
    private val acc: ComputerAccessoryItem
) : () -> Unit {
    override fun invoke() {
        // The returned Job is discarded, so the caller gets no completion or failure signal.
        scope.launch { deleteAccessoryInBackground(repository, acc) }
    }
}
