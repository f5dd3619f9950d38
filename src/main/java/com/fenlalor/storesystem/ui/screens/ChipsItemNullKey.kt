/*
 * A key function that ignores its item and always returns null.
 */
package com.fenlalor.storesystem.ui.screens

object ChipsItemNullKey : (Any?) -> Nothing? {
    @Suppress("IgnoredParameter")
    override fun invoke(@Suppress("IgnoredParameter") item: Any?): Nothing? {
        return null
    }
}
