/*
 * Looks up a scanned barcode off the main thread. On a match it adds the product to the cart under
 * the current price tier; on no match it copies the code into the search field. Either outcome
 * shows a short toast.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.CartLine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleBarcode(context: Context, code: String, repo: StoreRepository, cart: SnapshotStateList<CartLine>, priceTierState: MutableState<String>, searchState: MutableState<String>) {
    // The repository lookup runs on Dispatchers.IO, and this function suspends until it returns,
    // so the caller's thread never blocks on storage.
    val item = withContext(Dispatchers.IO) { repo.findProductByBarcode(code) }
    if (item != null) {
        cart.addProductToCart(priceTierState.value, item)
        Toast.makeText(context, "أُضيف للسلة: ${item.name}", Toast.LENGTH_SHORT).show()
    } else {
        // Unknown barcode: put it into the search field instead
        searchState.value = code
        Toast.makeText(context, "لم يُعثر على باركود $code", Toast.LENGTH_SHORT).show()
    }
}
