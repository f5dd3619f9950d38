package com.fenlalor.storesystem.ui.screens

// Default content type for tile items: always null.
private object TileNullType : Function1<Any?, Nothing?> { override fun invoke(it: Any?) = null }
