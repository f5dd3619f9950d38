/*
 * Maps a list position to the key derived from its element.
 */
package com.fenlalor.storesystem.ui.screens

class DesignersKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
