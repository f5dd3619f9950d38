/*
 * Content-type function that ignores its item and always yields null.
 */
package com.fenlalor.storesystem.ui.screens

internal object HrAdvanceCardNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
