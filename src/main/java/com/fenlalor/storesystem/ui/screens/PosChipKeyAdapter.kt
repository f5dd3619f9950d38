/*
 * Returns the key of the string found at a list index.
 */
package com.fenlalor.storesystem.ui.screens

class PosChipKeyAdapter(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
