package com.fenlalor.storesystem.ui.screens

/**
 * A key function that ignores its argument and always returns null.
 */
internal object EtaAndSecurityNullKey : ((Any) -> Any?) {
    override fun invoke(p1: Any): Nothing? {
        return null
    }
}
