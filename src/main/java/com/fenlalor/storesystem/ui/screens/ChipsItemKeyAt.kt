/*
 * Turns an item key function into an index-based key lookup over items.
 */
package com.fenlalor.storesystem.ui.screens

class ChipsItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }
}
