/*
 * Maps a list index to the key that the given function derives from items[index].
 */
package com.fenlalor.storesystem.ui.screens

class PromosAlerts7KeyLambda(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
