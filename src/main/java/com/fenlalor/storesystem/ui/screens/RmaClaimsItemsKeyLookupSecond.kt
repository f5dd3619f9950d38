/*
 * Turns a per-claim key function into a lookup by list index, always yielding a non-null key.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.RmaClaimItem

class RmaClaimsItemsKeyLookupSecond(
    private val key: (RmaClaimItem) -> Any,
    private val items: List<RmaClaimItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
