/*
 * Applies key to the item at the given index, yielding a lazy-list key per position.
 */
package com.fenlalor.storesystem.ui.screens

class TreasuryTypeChipKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    public override fun invoke(it: Int): Any  {
        val item: Any? = items[it]
        return key(item)
    }
}
