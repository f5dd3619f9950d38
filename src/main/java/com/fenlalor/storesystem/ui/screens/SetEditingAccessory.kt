/*
 * Click callback that stores the captured accessory in the shared MutableState, so Compose code
 * reading that state recomposes with it.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem

internal class SetEditingAccessory(private val acc: ComputerAccessoryItem, private val editingAccState: MutableState<ComputerAccessoryItem?>) : () -> Unit {
    override fun invoke() {
        editingAccState.value = acc
    }
}
