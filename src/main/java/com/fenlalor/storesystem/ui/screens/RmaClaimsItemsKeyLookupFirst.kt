/*
 * Turns a per-string key function into a lookup by list index.
 */
package com.fenlalor.storesystem.ui.screens

class RmaClaimsItemsKeyLookupFirst(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
