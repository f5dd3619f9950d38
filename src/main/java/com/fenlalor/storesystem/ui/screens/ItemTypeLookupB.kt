/*
 * Maps a list index to a content type by applying contentType to the item there.
 */
package com.fenlalor.storesystem.ui.screens

class ItemTypeLookupB(private val contentType:Function1<Any?, Any>,private val items:List<Any?>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
