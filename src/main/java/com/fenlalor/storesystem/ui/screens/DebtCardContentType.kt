/*
 * Maps a lazy-list index to a content type via contentType(items[index]).
 */
package com.fenlalor.storesystem.ui.screens

internal class DebtCardContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
