/*
 * Turns an index into the key computed for the element there.
 */
package com.fenlalor.storesystem.ui.screens

internal class UsedItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key(this.items.get(index))
    }
}
