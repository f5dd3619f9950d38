/*
 * Turns an item-based key function into an index-based one by calling it with items[i].
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.EmployeeItem

internal class HrEmployeeItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<EmployeeItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
