/*
 * Index-based key that calls the given key function with items[i].
 */
package com.fenlalor.storesystem.ui.screens

internal class HrStringItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
