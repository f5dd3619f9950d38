/*
 * Turns a per-item key function into an index-based one via items[p1].
 */
package com.fenlalor.storesystem.ui.screens

class SupplierListKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
