package com.fenlalor.storesystem.ui.screens

/**
 * Turns a per-item key function into a lookup by index over items.
 */
internal class EtaAndSecurityKeySelector<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any {
        return key(items[itemIndex])
    }
}
