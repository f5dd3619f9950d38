/*
 * Ignores its argument and always returns null, whatever item it receives.
 */
package com.fenlalor.storesystem.ui.screens

internal class SupplierItemKeyNull : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
