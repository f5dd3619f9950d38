/*
 * Applies a chosen status to a delivery order: the repository write runs on the IO dispatcher, the
 * picked order is then cleared, a toast confirms, and a WhatsApp tracking message opens when the
 * order has a phone.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyDeliveryStatus(context: Context, ord: DeliveryOrderItem, st: String, studio: EnterpriseStudiosRepository, postSafeState: MutableState<Boolean>, locUpdateState: MutableState<String>, statusPickOrderState: MutableState<DeliveryOrderItem?>, trackingBaseUrl: String) {
    // statusPickOrderState is cleared only after the IO update returns, so the picked order stays
    // set while the write is in flight.
    withContext(Dispatchers.IO) { sendDeliveryStatusUpdate(st, ord, studio, postSafeState, locUpdateState) }; statusPickOrderState.value = null
    Toast.makeText(context, "تم تحديث الحالة إلى " + st + " ✓", Toast.LENGTH_SHORT).show()
    if (ord.phone.isNotBlank()) {
        val trackingNo = ord.trackingNo
        // Uses orderNo when trackingNo is blank.
        val trackingCode = if (trackingNo.isBlank()) ord.orderNo else trackingNo
        val message = buildShipmentWaMsg(trackingBaseUrl, ord.customerName, trackingCode, st, ord.total, ord.courierName, ord.city)
        openWhatsAppMessage(context, ord.phone, message)
    }
}
