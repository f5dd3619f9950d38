/*
 * Wraps a per-item key function so keys are looked up by list index.
 */
package com.fenlalor.storesystem.ui.screens

internal fun <T> BranchFilterKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { key(items[it]) }
