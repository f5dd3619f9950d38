/*
 * Draws one category name from items as a filter chip in a lazy list. A chip is selected when its
 * name equals the shared selectedCategory, and a click stores its name there.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CategoryChipItem
 (private val items: List<String>, private val selectedCategory: MutableState<String>) {
 @Composable
 operator fun invoke(scope: LazyItemScope, i: Int) {
  val c = items[i]
  val sel = selectedCategory.value == c; FilterChip(selected = sel, onClick = { selectedCategory.value = c }, label = { Text(c) })
 }
}
