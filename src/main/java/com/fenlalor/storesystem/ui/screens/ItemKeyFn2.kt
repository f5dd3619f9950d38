/*
 * Turns a per-product key function into an index lookup through items[i].
 */
package com.fenlalor.storesystem.ui.screens

class ItemKeyFn2(private val key: (com.fenlalor.storesystem.data.model.ProductItem) -> Any, private val items: List<com.fenlalor.storesystem.data.model.ProductItem>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
