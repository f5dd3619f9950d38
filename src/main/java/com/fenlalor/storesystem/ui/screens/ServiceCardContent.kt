/*
 * Item content for a lazy service list: the index picks one service, which is shown in a themed
 * card whose details share one coroutine scope and repository across all items.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ServiceItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import kotlinx.coroutines.CoroutineScope

internal class ServiceCardContent(
    private val items: List<ServiceItem>,
    private val scope: CoroutineScope,
    private val repo: StoreRepository,
) {
    /**
     * Renders items[index] inside an FenlalorCard, handing the shared coroutine scope and repo to
     * ServiceCardDetails.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so the caller's item count has to match items.size.
        val item = items[index]
        FenlalorCard(
            content = { ServiceCardDetails(scope, repo, item) }
        )
    }
}
