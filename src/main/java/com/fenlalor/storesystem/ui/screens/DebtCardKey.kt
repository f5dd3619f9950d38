package com.fenlalor.storesystem.ui.screens

/**
 * Maps a lazy-list index to an item key via key(items[index]).
 */
internal class DebtCardKey(
  private val key: (Any?) -> Any,
  private val items: List<Any>
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
