/*
 * Adapts an item-based content-type lambda to a lazy list's index-based form.
 */
package com.fenlalor.storesystem.ui.screens

internal class ReportsRangeContentTypeByIndex(
    private val contentType: (Pair<Int, String>) -> Any?,
    private val items: List<Pair<Int, String>>
) : (Int) -> Any? {
    /**
     * Looks up items[index] and passes it through to contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
