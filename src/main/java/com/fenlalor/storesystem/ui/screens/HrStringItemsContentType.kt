/*
 * Index-based content type that passes items[i] to the given contentType function.
 */
package com.fenlalor.storesystem.ui.screens

internal class HrStringItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
