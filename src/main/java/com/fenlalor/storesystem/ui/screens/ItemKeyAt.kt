/*
 * Maps a list index to the key computed for that item.
 */
package com.fenlalor.storesystem.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }
}
