/*
 * Maps a list index to the non-null key of the item at that index.
 */
package com.fenlalor.storesystem.ui.screens

class ProviderLineChipKey(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(items[index])
}
