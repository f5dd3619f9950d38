/*
 * Second key function that returns null for every item it receives.
 */
package com.fenlalor.storesystem.ui.screens

object NullItemKeySecond : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
