package com.fenlalor.storesystem.ui.screens

// Maps an item index to the content type of the item at that index.
internal class CategoryContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Function1<Int, Any?> { override fun invoke(i: Int) = contentType(items[i]) }
