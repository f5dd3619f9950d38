/*
 * Adapts an item-level contentType function to an index-based lookup into items.
 */
package com.fenlalor.storesystem.ui.screens

class ChipsItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
