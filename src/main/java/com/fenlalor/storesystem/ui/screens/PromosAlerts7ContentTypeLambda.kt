/*
 * Maps a list index to a content type by applying the given function to items[index].
 */
package com.fenlalor.storesystem.ui.screens

class PromosAlerts7ContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
