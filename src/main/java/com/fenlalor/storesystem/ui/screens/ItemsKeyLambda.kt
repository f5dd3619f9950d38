package com.fenlalor.storesystem.ui.screens

// Maps a lazy list index to the key of the item at that index
internal class ItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Index must be within items, else List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
