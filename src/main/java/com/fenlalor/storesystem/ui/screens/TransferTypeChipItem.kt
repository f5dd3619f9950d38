/*
 * Renders the chip at one index of transTypes, highlights it by plain string equality with the
 * shared transType state, and on click writes that string back into the same state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Filter chip for one transaction type; selected when it matches the current type.
class TransferTypeChipItem(
  private val transTypes: List<String>,
  private val transType: MutableState<String>,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val t = transTypes[index]
    // remember(t) keeps one TransTypeClick lambda per type string across recompositions.
    FilterChip(
            selected = transType.value == t,
            onClick = remember(t) { TransTypeClick(t, transType) },
            label = { TransTypeLabel(t) },
    )
  }
}
