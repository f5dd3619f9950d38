/*
 * Index-based key for the transfer list; the wrapped key function must return a non-null value.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.VodafoneTransferItem

internal class TransferItemsKey(
    private val key: (VodafoneTransferItem) -> Any,
    private val items: List<VodafoneTransferItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
