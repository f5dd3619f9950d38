/*
 * Content-type function that returns null for any item passed to it.
 */
package com.fenlalor.storesystem.ui.screens

object WalletLineCardNullContentType : Function1<Any?, Any?> {
  public override operator fun invoke(it: Any?): Any? = null
}
