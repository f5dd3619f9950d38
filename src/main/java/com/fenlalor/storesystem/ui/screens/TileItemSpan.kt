package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps an item index to the grid span of the item at that index.
private class TileItemSpan<T>(private val span: LazyGridItemSpanScope.(T) -> GridItemSpan, private val items: List<T>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> { override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i]) }
