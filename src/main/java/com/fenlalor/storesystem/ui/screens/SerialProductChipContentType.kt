/*
 * Maps a list index to whatever contentType returns for the item at that index.
 */
package com.fenlalor.storesystem.ui.screens

class SerialProductChipContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
