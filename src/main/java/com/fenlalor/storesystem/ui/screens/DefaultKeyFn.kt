package com.fenlalor.storesystem.ui.screens

/**
 * Default per-item function for the lazy list: yields no value for any item.
 */
object DefaultKeyFn : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, whatever item is passed.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Nothing? = null
}
