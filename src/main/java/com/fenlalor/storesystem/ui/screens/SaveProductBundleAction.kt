/*
 * Writes an edited bundle through the studio repository by copying b with five form values,
 * keeping every other field of b unchanged.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.ProductBundleItem

private class SaveProductBundleAction(
    private val studio: EnterpriseStudiosRepository,
    private val b: ProductBundleItem,
    private val nm: MutableState<String>,
    private val desc: MutableState<String>,
    private val regP: MutableState<String>,
    private val bndP: MutableState<String>,
    private val notes: MutableState<String>
) {
    // Unparsable prices are saved as 0.0
    suspend operator fun invoke() {
        // The states are read when invoked, not when constructed, so the latest typed text is
        // saved.
        studio.saveProductBundle(b.copy(bundleName = nm.value, itemsDesc = desc.value, regularPrice = regP.value.toDoubleOrNull() ?: 0.0, bundlePrice = bndP.value.toDoubleOrNull() ?: 0.0, notes = notes.value))
    }
}
