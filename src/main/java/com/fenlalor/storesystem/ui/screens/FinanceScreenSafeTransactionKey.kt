package com.fenlalor.storesystem.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Converts a boxed index to Int and returns key for the element of items at that index.
 */
class FinanceScreenSafeTransactionKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return invoke((obj as Number).toInt())
    }

    fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
