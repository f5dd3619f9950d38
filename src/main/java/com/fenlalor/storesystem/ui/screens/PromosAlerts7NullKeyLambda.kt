package com.fenlalor.storesystem.ui.screens

// Default content type: every item maps to null.
object PromosAlerts7NullKeyLambda : Function1<Any?, Nothing?> {
  /**
   * Since null is returned for every item, all items share one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
