package com.fenlalor.storesystem.ui.screens

// Default content type for list items: none
internal object ItemMovementNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(p1: Any?) = null
}
