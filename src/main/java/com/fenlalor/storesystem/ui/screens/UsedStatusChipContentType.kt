/*
 * Turns an index into a content type by passing the string at that index to contentType.
 */
package com.fenlalor.storesystem.ui.screens

class UsedStatusChipContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType.invoke(items[ index])
    }
}
