/*
 * Key function that yields null for any item it is given.
 */
package com.fenlalor.storesystem.ui.screens

internal class HrStringItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
