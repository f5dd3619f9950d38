/*
 * Turns a content-type function over items into a lookup by index into a fixed list.
 */
package com.fenlalor.storesystem.ui.screens

internal class BranchesScreenContentTypeProvider(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
