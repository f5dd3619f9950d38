/*
 * A no-argument callback that, when invoked, launches a coroutine in the supplied scope. That
 * coroutine calls the repository's soft delete with the "designers" key and this designer's id.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DesignerItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConfirmDeleteDesigner(
    private val scope: CoroutineScope,
    private val core: StoreRepository,
    private val designer: DesignerItem
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // The repository call runs on the IO dispatcher, off the caller's thread. invoke
            // itself returns as soon as the coroutine is launched, without waiting for the delete.
            withContext(Dispatchers.IO) {
                core.deleteRecordSoft("designers", designer.id)
            }
        }
    }
}
