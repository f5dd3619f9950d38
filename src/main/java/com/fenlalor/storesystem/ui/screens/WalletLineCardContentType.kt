/*
 * Content-type lookup by index: reads items[index], then applies contentType to it.
 */
package com.fenlalor.storesystem.ui.screens

class WalletLineCardContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
