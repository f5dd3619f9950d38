package com.fenlalor.storesystem.ui.screens

object WalletsServicesItems37_4_0_9 : Function1<Any?, Any?> {
  /**
   * Returns null for every argument; the argument is never read.
   */
  public override operator fun invoke(it: Any?): Any? = null
}
