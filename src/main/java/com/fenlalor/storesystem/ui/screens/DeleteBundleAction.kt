/*
 * Wraps deleting one bundle as a no-argument callback: invoking it soft-deletes the bundle's id
 * under "product_bundles" through the repository.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ProductBundleItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class DeleteBundleAction(
    private val scope: CoroutineScope,
    private val core: StoreRepository,
    private val bundle: ProductBundleItem
) : () -> Unit {
    /**
     * Returns once the coroutine is launched; the deletion finishes later, and any failure goes to
     * the scope.
     */
    override fun invoke() {
        // Soft-delete runs on the IO dispatcher
        scope.launch {
            withContext(Dispatchers.IO) {
                core.deleteRecordSoft(
                    "product_bundles",
                    bundle.id
                )
            }
        }
    }
}
