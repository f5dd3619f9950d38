/*
 * Turns a per-product content-type function into an index lookup through items[i].
 */
package com.fenlalor.storesystem.ui.screens

class ItemContentTypeFn2(private val contentType: (com.fenlalor.storesystem.data.model.ProductItem) -> Any?, private val items: List<com.fenlalor.storesystem.data.model.ProductItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
