package com.fenlalor.storesystem.ui.screens

/** Default content type: null for every item. */
object PosChipNullKey : (Any?) -> Nothing? {
    /**
     * Typed Nothing?, so it fits any nullable content-type function.
     */
    override fun invoke(item: Any?): Nothing? = null
}
