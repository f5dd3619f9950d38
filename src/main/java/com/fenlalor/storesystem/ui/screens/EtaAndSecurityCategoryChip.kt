/*
 * Draws one filter chip per category string. All chips built with the same cat share that
 * MutableState. A chip is shown as selected only while its text equals the current value, and
 * tapping it makes its text the new value.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class EtaAndSecurityCategoryChip(
    private val items: List<String>,
    private val cat: MutableState<String>,
) {
    @Composable
    operator fun invoke(caller: LazyItemScope, index: Int) {
        val item = items[index]
        FilterChip(
            selected = cat.value == item,
            onClick = remember(item) {
                {
                    cat.value = item
                }
            },
            label = {
                EtaAndSecurityChipLabel(item = item)
            },
        )
    }
}

@Composable
private fun EtaAndSecurityChipLabel(item: String) {
    Text(item)
}
