/*
 * Draws the chip for one list index: the string there is its label, and tapping it adds it to or
 * removes it from the shared selected list, which also drives its selected look.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

class ChecksChipItem(
    private val items: List<String>,
    private val selectedChecks: SnapshotStateList<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = this.items[index]
        // Key for the remembered click below; a stale value would repeat the last add or remove.
        val contains = this.selectedChecks.contains(item)
        // Toggles the check in the selected list
        val toggleCheckClick = remember<() -> Unit>(contains, item) {
            {
                if (contains) selectedChecks.remove(item) else selectedChecks.add(item)
            }
        }
        val onClick = toggleCheckClick
        val selected = contains
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(item) }
        )
    }
}
