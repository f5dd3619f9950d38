/*
 * Saves an edited bundle and ends editing. saveBundleRecord runs on the IO dispatcher with the
 * bundle and the five text-field states. Only after it returns is editingBundle set back to null.
 * If saving throws, the editor stays open.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.ProductBundleItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBundleAndClose(
    studio: EnterpriseStudiosRepository,
    b: ProductBundleItem,
    nm: androidx.compose.runtime.MutableState<String>,
    desc: androidx.compose.runtime.MutableState<String>,
    regP: androidx.compose.runtime.MutableState<String>,
    bndP: androidx.compose.runtime.MutableState<String>,
    notes: androidx.compose.runtime.MutableState<String>,
    editingBundle: androidx.compose.runtime.MutableState<ProductBundleItem?>,
) {
    withContext(Dispatchers.IO) { saveBundleRecord(studio, b, nm, desc, regP, bndP, notes) }
    editingBundle.value = null
}
