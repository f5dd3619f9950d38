/*
 * A click handler that selects a customer for editing by writing it into shared Compose state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.model.CustomerItem

/** Opens the edit-customer dialog for [c]. */
internal class EditCustomerAction(
    private val c: CustomerItem,
    private val editingCust: MutableState<CustomerItem?>
) : () -> Unit {
    override fun invoke() {
        // Only the reference is stored; nothing is saved here.
        editingCust.value = c
    }
}
