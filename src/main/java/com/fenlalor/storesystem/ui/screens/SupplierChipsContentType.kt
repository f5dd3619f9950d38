/*
 * Turns a per-item content-type function into an index-based one via items[p1].
 */
package com.fenlalor.storesystem.ui.screens

class SupplierChipsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
