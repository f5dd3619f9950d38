/*
 * A function object that ignores its argument and always returns null.
 */
package com.fenlalor.storesystem.ui.screens

object SerialProductChipNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
