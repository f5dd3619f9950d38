/*
 * Key function that ignores its argument and always returns null.
 */
package com.fenlalor.storesystem.ui.screens

internal class ProviderChipsDefaultKey() : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
