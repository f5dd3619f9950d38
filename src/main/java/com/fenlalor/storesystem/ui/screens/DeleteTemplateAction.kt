/*
 * Wraps a template deletion as a () -> Unit, so it fits wherever a no-argument callback is
 * expected; invoking it launches work in the caller's scope without waiting.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Deletes the template from the repository on the IO dispatcher.
internal class DeleteTemplateAction(
    private val scope: CoroutineScope,
    private val studio: EnterpriseStudiosRepository,
    private val template: WhatsappTemplateItem
) : () -> Unit {
    /**
     * Returns at once; the delete runs later and is skipped if the scope is already cancelled.
     */
    override fun invoke() {
        scope.launch {
            withContext(Dispatchers.IO) { studio.deleteWhatsappTemplate(template.id) }
        }
    }
}
