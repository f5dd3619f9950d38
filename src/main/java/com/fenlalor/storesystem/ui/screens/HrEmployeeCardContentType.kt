/*
 * Looks up the item at index i and returns its content type from the given function.
 */
package com.fenlalor.storesystem.ui.screens

internal class HrEmployeeCardContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
