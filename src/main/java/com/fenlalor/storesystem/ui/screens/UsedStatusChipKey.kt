/*
 * Turns an index into a key by applying key to the string at that index.
 */
package com.fenlalor.storesystem.ui.screens

class UsedStatusChipKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        return key.invoke(items[ index])
    }
}
