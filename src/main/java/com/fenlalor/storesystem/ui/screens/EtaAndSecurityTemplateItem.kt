/*
 * Renders one template entry of a lazy list as a card with an emerald border. The card body is
 * left to TemplateItemCard. The body receives the coroutine scope and the repository. It also
 * receives the two MutableStates that hold the template being sent and the template being edited,
 * unchanged from the constructor.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import kotlinx.coroutines.CoroutineScope

internal class EtaAndSecurityTemplateItem(
    private val items: List<WhatsappTemplateItem>,
    private val scope: CoroutineScope,
    private val repository: EnterpriseStudiosRepository,
    private val sendingTpl: MutableState<WhatsappTemplateItem?>,
    private val editingTpl: MutableState<WhatsappTemplateItem?>,
) {
    @Composable
    operator fun invoke(caller: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val t = items[index]
        // The border is Emerald at 40% alpha, unlike the activity-log cards, which pass no border
        // colour.
        FenlalorCard(borderColor = FenlalorColors.Emerald.copy(alpha = 0.4f), content = {
            TemplateItemCard(item = t, scope = scope, repository = repository, sendingTpl = sendingTpl, editingTpl = editingTpl)
        })
    }
}
