package com.fenlalor.storesystem.ui.screens

// Default content type for category items: always null.
internal object CategoryNullType : Function1<Any?, Nothing?> { override fun invoke(it: Any?) = null }
