package com.fenlalor.storesystem.ui.screens

// Default content type for lazy list items: none
internal object ItemsNullKey : (Any?) -> Nothing? {
    /**
     * Every item gets null, so no item is told apart by content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
