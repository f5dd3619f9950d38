package com.fenlalor.storesystem.ui.screens

/**
 * Content-type selector that yields null for every item, so all items share one content type.
 */
object TreasuryTypeChipNullContentType : Function1<Any?, Nothing?> {
    public override fun invoke(it: Any?): Nothing? = null
}
