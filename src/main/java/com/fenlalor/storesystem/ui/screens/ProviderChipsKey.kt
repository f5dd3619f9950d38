/*
 * Maps a list index to the key of the provider name stored there.
 */
package com.fenlalor.storesystem.ui.screens

internal class ProviderChipsKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
