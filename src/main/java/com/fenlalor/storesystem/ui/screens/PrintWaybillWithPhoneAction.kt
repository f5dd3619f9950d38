/*
 * Builds waybill HTML from the current shop name and phone, the order and the tracking URL, then
 * sends it as one print job through ReceiptPrinter's print-manager path.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import com.fenlalor.storesystem.print.ReceiptPrinter

/**
 * طباعة بوليصة الشحن باسم المتجر وهاتفه.
 */
internal class PrintWaybillWithPhoneAction(
    private val item: DeliveryOrderItem,
    private val trackUrl: String,
    private val context: Context,
    private val shopName: MutableState<String>,
    private val shopPhone: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Both states are read when the action is invoked, so shop name or phone edits made after
        // the action was created still reach the printout.
        val html = ReceiptPrinter.buildShippingWaybillHtml(shopName.value, shopPhone.value, item, trackUrl)
        ReceiptPrinter.printViaAndroidPrintManager(
            context,
            "Waybill_${item.orderNo}",
            html,
        )
    }
}
