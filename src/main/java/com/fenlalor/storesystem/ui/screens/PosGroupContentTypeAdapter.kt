/*
 * Returns the content type of the item at a list index.
 */
package com.fenlalor.storesystem.ui.screens

class PosGroupContentTypeAdapter<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
