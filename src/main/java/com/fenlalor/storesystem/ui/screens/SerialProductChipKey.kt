/*
 * Maps a list index to whatever key returns for the item there.
 */
package com.fenlalor.storesystem.ui.screens

class SerialProductChipKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
