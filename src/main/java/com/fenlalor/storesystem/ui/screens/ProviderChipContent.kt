/*
 * Renders the filter chip for one provider index, selected when its name equals the shared filter
 * state; a click passes the name and that state to selectProvider.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ProviderChipContent(
    private val items: List<String>,
    private val providerFilter: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val providerName = items[index]
        val isSelected = providerFilter.value == providerName
        // Keyed on the name, so the click lambda is rebuilt only when this slot's provider
        // changes.
        val onClick = remember(providerName) { { selectProvider(providerName, providerFilter) } }
        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = { 
                ProviderChipLabel(providerName)
            }
        )
    }
}
