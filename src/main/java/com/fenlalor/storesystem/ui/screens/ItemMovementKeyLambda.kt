/*
 * Adapts a per-row key function into a lookup by list index over the given movement rows.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ItemMovementRow

internal class ItemMovementKeyLambda(
    private val key: (ItemMovementRow) -> Any,
    private val items: List<ItemMovementRow>,
) : (Int) -> Any {

    override fun invoke(p1: Int) = key(items[p1])
}
