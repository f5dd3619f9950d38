/*
 * Unboxes an index, fetches that element of items and returns contentType's value for it; a bad
 * index throws.
 */
package com.fenlalor.storesystem.ui.screens

import kotlin.jvm.internal.Lambda

class FinanceScreenShiftContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        return invoke((obj as Number).toInt())
    }

    fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
