/*
 * Adapts a per-item key function to a lookup by list index.
 */
package com.fenlalor.storesystem.ui.screens

class ItemKeyLookupFirst(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
