/*
 * A suspending callback that asks the repository for designers matching the current search text
 * and publishes the returned list into the designers state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.DesignerItem
import kotlinx.coroutines.CoroutineScope

private class LoadDesigners(
    private val erp: StoreErpRepository,
    private val search: MutableState<String>,
    private val designers: MutableState<List<DesignerItem>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The search text is read at call time, so each run uses the latest value, and the result
        // replaces the whole list.
        designers.value = erp.getDesigners(search.value)
    }
}
