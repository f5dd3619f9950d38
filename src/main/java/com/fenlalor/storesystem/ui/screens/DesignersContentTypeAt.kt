/*
 * Maps a list position to the content type of that element.
 */
package com.fenlalor.storesystem.ui.screens

class DesignersContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
