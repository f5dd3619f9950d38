/*
 * A function object that ignores its argument and always returns null.
 */
package com.fenlalor.storesystem.ui.screens

object DefaultKeyFn2 : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
