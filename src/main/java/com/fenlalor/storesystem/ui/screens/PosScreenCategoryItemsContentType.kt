/*
 * Adapts a per-category contentType lambda to the index-based form lazy lists expect.
 */
package com.fenlalor.storesystem.ui.screens

class PosScreenCategoryItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
