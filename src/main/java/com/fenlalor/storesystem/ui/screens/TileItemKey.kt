package com.fenlalor.storesystem.ui.screens

// Maps an item index to the key of the item at that index.
private class TileItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> { override fun invoke(i: Int) = key(items[i]) }
