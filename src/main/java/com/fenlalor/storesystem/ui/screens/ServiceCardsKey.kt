/*
 * Turns a per-service key function into an index-based one; the key must not be null.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.model.ServiceItem

internal class ServiceCardsKey(
    private val key: (ServiceItem) -> Any,
    private val items: List<ServiceItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
