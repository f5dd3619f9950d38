package com.fenlalor.storesystem.ui.screens

/**
 * Maps an index of the `items()` block to the key of the item at that index.
 */
internal class RangeKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
