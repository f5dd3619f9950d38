/*
 * Returns the key of the item at a list index.
 */
package com.fenlalor.storesystem.ui.screens

class PosGroupKeyAdapter<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
