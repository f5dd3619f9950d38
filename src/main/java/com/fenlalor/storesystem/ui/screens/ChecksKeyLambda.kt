/*
 * Turns a list index into the key computed from that string.
 */
package com.fenlalor.storesystem.ui.screens

class ChecksKeyLambda(
    private val key: (String) -> Any,
    private val items: List<String>,
): (Int) -> Any {
    override fun invoke(
        index: Int,
    ) = key(this.items[index])
}
