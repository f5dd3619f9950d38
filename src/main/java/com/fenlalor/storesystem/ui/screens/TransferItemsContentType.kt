/*
 * Turns a per-transfer content type function into an index-based one by reading the item at that
 * index.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.VodafoneTransferItem

internal class TransferItemsContentType(
    private val contentType: (VodafoneTransferItem) -> Any?,
    private val items: List<VodafoneTransferItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
