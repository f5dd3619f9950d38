/*
 * Draws a filter chip for the status at a lazy-list index; a click writes that status into the
 * shared filterStatus, and every chip compares its own status with that state to decide whether it
 * shows as selected.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// شريحة تصفية لكل حالة؛ الضغط عليها يجعلها الحالة المختارة.
class ChipsItemContent(
    private val items: List<Any?>,
    private val filterStatus: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if the element at this index is not a String.
        val status = items[index] as String
        val selected = filterStatus.value == status
        // Keyed on status, so the same lambda is reused across recompositions.
        val onClick: () -> Unit = remember(status) {
            { filterStatus.value = status }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(status) }
        )
    }
}
