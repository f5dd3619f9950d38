/*
 * Maps an index to contentType applied to the element at that index; out-of-range indexes throw.
 */
package com.fenlalor.storesystem.ui.screens

internal class UsedItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items.get(index))
    }
}
