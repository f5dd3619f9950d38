/*
 * Applies contentType to the item at the given index, turning a per-item function into an
 * index-based one.
 */
package com.fenlalor.storesystem.ui.screens

class ToTreasuryChipContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override fun invoke(it: Int): Any?  {
        val item: Any? = items[it]
        return contentType(item)
    }
}
