package com.fenlalor.storesystem.ui.screens

// Maps an item index to the key of the item at that index.
internal class CategoryItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int, Any> { override fun invoke(i: Int) = key(items[i]) }
