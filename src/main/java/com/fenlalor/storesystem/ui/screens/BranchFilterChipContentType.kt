/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package com.fenlalor.storesystem.ui.screens

internal fun <T> BranchFilterChipContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { contentType(items[it]) }
