/*
 * A named product bundle with its item description, regular price and bundle price.
 */
package com.fenlalor.storesystem.data.model

data class ProductBundleItem(
    val id: Long = 0,
    val syncUid: String = "",
    val bundleName: String = "",
    val itemsDesc: String = "",
    val regularPrice: Double = 0.0,
    val bundlePrice: Double = 0.0,
    val isActive: Boolean = true,
    val notes: String = ""
) {
    /**
     * Clamped at zero, so regular 100 and bundle 120 gives savings of 0.
     */
    val savings: Double get() = (regularPrice - bundlePrice).coerceAtLeast(0.0)
}
