/*
 * Returns key applied to the item at index i of items.
 */
package com.fenlalor.storesystem.ui.screens

class ItemKeyLambda10
 (private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
 override fun invoke(i: Int) = key(items[i])
}
