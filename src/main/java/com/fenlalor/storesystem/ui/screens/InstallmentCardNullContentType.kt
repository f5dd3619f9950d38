package com.fenlalor.storesystem.ui.screens

/**
 * Content-type function that ignores its argument and always returns null.
 */
internal object InstallmentCardNullContentType : Function1<Any?, Nothing?> {
  override fun invoke(p1: Any?) = null
}
