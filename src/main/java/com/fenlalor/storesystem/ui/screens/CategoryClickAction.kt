/*
 * Invoking an instance writes its category into the shared selection state, serving as a click
 * callback.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

internal class CategoryClickAction(
    private val cat: String,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = cat
    }
}
