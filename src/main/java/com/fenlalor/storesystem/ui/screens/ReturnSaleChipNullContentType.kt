/*
 * Content-type function that ignores its argument and returns null for everything.
 */
package com.fenlalor.storesystem.ui.screens

object ReturnSaleChipNullContentType : (Any?) -> Any? {
    override fun invoke(
        value: Any?
    ): Nothing? {
        return null
    }
}
