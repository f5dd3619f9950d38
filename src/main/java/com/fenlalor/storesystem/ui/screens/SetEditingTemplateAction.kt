package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem

// Marks the given template as the one being edited.
internal class SetEditingTemplateAction(
    private val template: WhatsappTemplateItem,
    private val editingTemplate: MutableState<WhatsappTemplateItem?>
) : () -> Unit {
    /**
     * Assigning the state notifies Compose, so anything reading editingTemplate recomposes with
     * this template.
     */
    override fun invoke() {
        editingTemplate.value = template
    }
}
