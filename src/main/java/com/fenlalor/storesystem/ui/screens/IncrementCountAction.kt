/*
 * Click handler that sets a product's counted quantity to the value captured at construction plus
 * one.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.fenlalor.storesystem.data.model.ProductItem

internal class IncrementCountAction(
    private val counts: SnapshotStateMap<Long, Double>,
    private val product: ProductItem,
    private val actual: Double
) : () -> Unit {
    override fun invoke() {
        // Uses the captured actual, not the current map entry, so calling it twice still gives
        // actual + 1.
        counts[product.id] = actual + 1.0
    }
}
