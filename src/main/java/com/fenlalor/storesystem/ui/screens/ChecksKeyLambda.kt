package com.fenlalor.storesystem.ui.screens

/**
 * Maps a list index to the key of the check at that index.
 */
class ChecksKeyLambda(
    private val key: kotlin.jvm.functions.Function1<String, Any>,
    private val items: List<String>,
): kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(
        index: Int,
    ) = key(this.items[index])
}
