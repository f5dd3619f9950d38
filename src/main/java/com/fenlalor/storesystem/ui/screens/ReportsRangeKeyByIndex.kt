/*
 * Adapts an item-based key lambda to a lazy list's index-based key form.
 */
package com.fenlalor.storesystem.ui.screens

internal class ReportsRangeKeyByIndex(
    private val key: (Pair<Int, String>) -> Any,
    private val items: List<Pair<Int, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
