package com.fenlalor.storesystem.ui.screens

// Maps a lazy-list index to the key of the item at that position.
class ItemKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException rather than returning null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
