/*
 * Persists an edited template. This suspend helper reads three Compose text states and saves the
 * result through the repository, so it must run inside a coroutine.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem

internal suspend fun SaveTemplateAction(
    repository: EnterpriseStudiosRepository,
    item: WhatsappTemplateItem,
    titleState: MutableState<String>,
    categoryState: MutableState<String>,
    bodyState: MutableState<String>
) {
    // Through copy, every field of item except title, category and body keeps its existing value.
    repository.saveWhatsappTemplate(
        item.copy(title = titleState.value, category = categoryState.value, body = bodyState.value)
    )
}
