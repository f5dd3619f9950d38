/*
 * Maps a list index to the content type computed for that item.
 */
package com.fenlalor.storesystem.ui.screens

class ItemTypeLookupFirst(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
