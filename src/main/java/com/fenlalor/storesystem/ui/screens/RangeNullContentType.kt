package com.fenlalor.storesystem.ui.screens

/**
 * Shared content-type lambda for the range chip `items()` block; every item has no content type.
 */
internal object RangeNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all chips share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
