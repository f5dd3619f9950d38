/*
 * Sends a sale and its detail lines to a Bluetooth thermal printer at the given MAC address on
 * Dispatchers.IO, then reports the outcome in a long toast.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.SaleDetailItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.print.ReceiptPrinter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun printReceipt(context: Context, btMac: String, erp: StoreErpRepository, sale: SaleItem, details: List<SaleDetailItem>) {
    val res = withContext(Dispatchers.IO) {
        ReceiptPrinter.printThermalBluetooth(
            context = context,
            macAddress = btMac,
            shopName = erp.getSetting("company_name", "منظومة النخيل"),
            sale = sale,
            lines = details
        )
    }
    // res is a Result: on success its value becomes the toast text, and on failure the exception
    // message is shown, or a fixed message when that message is null.
    Toast.makeText(context, res.fold({ it }, { it.message ?: "خطأ طابعة بلوتوث" }), Toast.LENGTH_LONG).show()
}
