/*
 * Adapts a per-row content-type function into a lookup by list index over the movement rows, and
 * may return null.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ItemMovementRow

internal class ItemMovementTypeLambda(
    private val contentType: (ItemMovementRow) -> Any?,
    private val items: List<ItemMovementRow>,
) : (Int) -> Any? {

    override fun invoke(p1: Int) = contentType(items[p1])
}
