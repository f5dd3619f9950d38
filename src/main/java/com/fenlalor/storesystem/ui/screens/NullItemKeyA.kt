/*
 * Returns null for any argument, whatever value is passed in.
 */
package com.fenlalor.storesystem.ui.screens

class NullItemKeyA : Function1<Any, Nothing?> {
  override operator fun invoke(index: Any): Nothing? {
    return null
  }
}
