/*
 * Reads the accessory edit fields and turns the text for buy price, sell price and quantity into
 * numbers. It then saves a copy of the item with those values through a blocking repository call.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem

fun saveAccessoryInBackground(
    repository: StoreErpRepository,
    item: ComputerAccessoryItem,
    nameState: MutableState<String>,
    categoryState: MutableState<String>,
    buyState: MutableState<String>,
    sellState: MutableState<String>,
    qtyState: MutableState<String>
) {
    val name = nameState.value
    val category = categoryState.value
    // Unparsable numeric input falls back to zero
    val buy = buyState.value.toDoubleOrNull() ?: 0.0
    // A value written with a comma, such as "12,5", fails to parse and is saved as 0.0.
    val sell = sellState.value.toDoubleOrNull() ?: 0.0
    val qty = qtyState.value.toDoubleOrNull() ?: 0.0
    // copy keeps every field of the original item that is not named here, such as its id.
    repository.saveAccessory(item.copy(accessoryName = name, category = category, buyPrice = buy, sellPrice = sell, quantity = qty))
}
