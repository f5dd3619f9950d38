package com.fenlalor.storesystem.ui.screens

/** Default content type: none for every item. */
object RmaClaimsItemsDefaultKeySecond : (Any?) -> Nothing? {
    /**
     * Null for any item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
