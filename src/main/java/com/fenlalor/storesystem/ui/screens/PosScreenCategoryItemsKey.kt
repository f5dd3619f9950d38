/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.fenlalor.storesystem.ui.screens

class PosScreenCategoryItemsKey(
    private val key: ((String) -> Any),
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
