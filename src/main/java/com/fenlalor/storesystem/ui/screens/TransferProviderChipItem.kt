/*
 * Renders the chip at one index of providers, highlights it by plain string equality with the
 * shared provider state, and on click writes that string back into the same state.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Filter chip for one provider; selected when it matches the current provider.
class TransferProviderChipItem(
  private val providers: List<String>,
  private val provider: MutableState<String>,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val p = providers[index]
    // remember(p) keeps one ProviderClick lambda per provider string across recompositions.
    FilterChip(
            selected = provider.value == p,
            onClick = remember(p) { ProviderClick(p, provider) },
            label = { ProviderLabel(p) },
    )
  }
}
