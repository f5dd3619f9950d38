/*
 * Adapts an item-based contentType function to indices by passing items[i] to it.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.EmployeeItem

internal class HrEmployeeItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<EmployeeItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
