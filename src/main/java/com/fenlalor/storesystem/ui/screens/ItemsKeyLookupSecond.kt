/*
 * Same index lookup: invoke(i) returns key(items[i]); bad indexes throw.
 */
package com.fenlalor.storesystem.ui.screens

private class ItemsKeyLookupSecond(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
