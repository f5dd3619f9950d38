/*
 * Turns a per-claim content-type function into a lookup by list index; an index outside items
 * throws.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.RmaClaimItem

class RmaClaimsItemsContentTypeLookupSecond(
    private val contentType: (RmaClaimItem) -> Any?,
    private val items: List<RmaClaimItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
