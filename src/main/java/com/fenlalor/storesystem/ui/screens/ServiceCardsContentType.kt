/*
 * Turns a per-service content type function into an index-based one by reading items at that
 * index.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ServiceItem

internal class ServiceCardsContentType(
    private val contentType: (ServiceItem) -> Any?,
    private val items: List<ServiceItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
