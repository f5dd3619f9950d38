/*
 * Renders one customer as a filter chip in a lazy list, checked when the shared selection has the
 * same id, and makes that customer the selection when tapped.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenlalor.storesystem.data.model.CustomerItem

@Composable
internal fun LazyItemScope.PosCustomerChipItem(item: CustomerItem, selectedCustomer: MutableState<CustomerItem?>) {
    // A null selection leaves every chip unchecked.
    val selected = selectedCustomer.value?.id == item.id
    // Keyed on item, so the click lambda is rebuilt only when this row's customer changes.
    val onClick = remember(item) { { selectedCustomer.value = item } }

    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            CustomerChipLabel(item)
        }
    )
}
