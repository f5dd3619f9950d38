/*
 * Zero-argument click callback that launches, in the given scope, the transfer of one captured
 * accessory through transferAccessoryToMain, passing along the Context its toast needs.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TransferAccessoryClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val acc: ComputerAccessoryItem,
    private val erp: StoreErpRepository
) : () -> Unit {
    override fun invoke() {
        scope.launch { transferAccessoryToMain(context, acc, erp) }
    }
}
