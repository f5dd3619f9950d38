/*
 * Maps a list index to the content type of the provider name at that index.
 */
package com.fenlalor.storesystem.ui.screens

internal class ProviderChipsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
