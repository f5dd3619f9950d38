/*
 * A callback that marks its bundle as being edited by storing it in the shared MutableState, which
 * recomposes readers.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.ProductBundleItem

private class SelectBundleForEdit(
    private val bundle: ProductBundleItem,
    private val editingBundle: MutableState<ProductBundleItem?>
) : () -> Unit {
    override fun invoke() {
        editingBundle.value = bundle
    }
}
