/*
 * Click handler that sets a product's counted quantity to one below the value captured at
 * construction, never below zero.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenlalor.storesystem.data.model.ProductItem

internal class DecrementCountAction(
    private val counts: SnapshotStateMap<Long, Double>,
    private val product: ProductItem,
    private val actual: Double
) : () -> Unit {
    // Counted quantity never drops below zero
    override fun invoke() {
        // For example, an actual of 3.0 gives 2.0, and 0.5 gives 0.0.
        counts[product.id] = (actual - 1.0).coerceAtLeast(0.0)
    }
}
