/*
 * Gives the content type of the string at a list index.
 */
package com.fenlalor.storesystem.ui.screens

class ChecksContentTypeLambda(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
): (Int) -> Any? {
    override fun invoke(
        index: Int,
    ) = contentType(this.items[index])
}
