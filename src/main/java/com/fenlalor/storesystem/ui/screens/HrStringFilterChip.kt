/*
 * Draws one filter chip for the string at a list index, marked selected when the shared rlState
 * text equals that string; clicks go to hrToggleFilter, and remember(s) keeps the same click
 * lambda until the string changes.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class HrStringFilterChip(
    private val items: List<String>,
    private val rlState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        FilterChip(
            selected = rlState.value == s,
            onClick = remember(s) { { hrToggleFilter(s, rlState) } },
            label = { HrFilterLabel(s) },
        )
    }
}
