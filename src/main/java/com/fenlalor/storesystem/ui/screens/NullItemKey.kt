package com.fenlalor.storesystem.ui.screens

// Default per-item selector for lazy lists: yields null for every item.
object NullItemKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
