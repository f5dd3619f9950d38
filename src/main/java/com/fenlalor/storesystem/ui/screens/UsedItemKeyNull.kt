/*
 * Returns null for any argument, ignoring the item it is given.
 */
package com.fenlalor.storesystem.ui.screens

internal class UsedItemKeyNull : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
