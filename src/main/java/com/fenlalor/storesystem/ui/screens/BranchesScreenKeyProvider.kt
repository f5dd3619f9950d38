/*
 * Turns a key function over items into a lookup by index into a fixed list.
 */
package com.fenlalor.storesystem.ui.screens

internal class BranchesScreenKeyProvider(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
