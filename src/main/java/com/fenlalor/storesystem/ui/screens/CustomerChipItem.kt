/*
 * Adds one filter chip per customer to a lazy list. The caller's shared MutableState holds the
 * single pick, and tapping a chip stores that customer in it.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.data.model.CustomerItem

internal fun LazyListScope.CustomerChipItem(items: List<CustomerItem>, picked: MutableState<CustomerItem?>) = items(items) { item ->
    val selected = picked.value?.id == item.id
    FilterChip(selected = selected, onClick = { picked.value = item }, label = { Text(item.name, fontSize = 11.sp) })
}
