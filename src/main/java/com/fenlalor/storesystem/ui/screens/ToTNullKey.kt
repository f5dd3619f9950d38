package com.fenlalor.storesystem.ui.screens

/**
 * Key selector that yields null for every item, so no explicit key is given.
 */
object ToTNullKey : Function1<Any?, Nothing?> {
    public override fun invoke(it: Any?): Nothing? = null
}
