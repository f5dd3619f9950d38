package com.fenlalor.storesystem.ui.screens

/**
 * Maps a list index to the content type of that check.
 */
class ChecksContentTypeLambda(
    private val contentType: kotlin.jvm.functions.Function1<String, Any?>,
    private val items: List<String>,
): kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ) = contentType(this.items[index])
}
