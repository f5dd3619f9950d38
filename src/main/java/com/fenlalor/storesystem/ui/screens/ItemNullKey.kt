/*
 * An item-to-key function that discards the item and yields null every time.
 */
package com.fenlalor.storesystem.ui.screens

object ItemNullKey : (Any?) -> Nothing? {
    @Suppress("IgnoredParameter")
    override fun invoke(@Suppress("IgnoredParameter") item: Any?): Nothing? {
        return null
    }
}
