/*
 * Saves edited shipment details and reports the resulting tracking code. A code generator built
 * from every form state runs on the IO dispatcher. The editing state is then cleared and a long
 * toast shows the code. When sendWaAfter is set, a WhatsApp message is built from the form values
 * and opened.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.DeliveryOrderItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveShipmentTracking(context: Context, sendWaAfter: Boolean, ord: DeliveryOrderItem, subV: Double, shipV: Double, studio: EnterpriseStudiosRepository, custState: MutableState<String>, phState: MutableState<String>, cityState: MutableState<String>, addrState: MutableState<String>, itemsSumState: MutableState<String>, courierState: MutableState<String>, courierPhState: MutableState<String>, curLocState: MutableState<String>, etaDtState: MutableState<String>, trackState: MutableState<String>, notesState: MutableState<String>, editingOrderState: MutableState<DeliveryOrderItem?>, trackingBaseUrl: String) {
    // The generator is called with the IO coroutine scope as its argument, and editingOrderState
    // is cleared only after that call returns.
    val trackingCode = withContext(Dispatchers.IO) { DeliveryOrderCodeGenerator(studio, ord, subV, shipV, custState, phState, cityState, addrState, itemsSumState, courierState, courierPhState, curLocState, etaDtState, trackState, notesState)(this) }; editingOrderState.value = null
    Toast.makeText(context, "تم حفظ الشحنة بكود التتبع: $trackingCode ✓", Toast.LENGTH_LONG).show()
    if (sendWaAfter) {
        val baseUrl = trackingBaseUrl
        val customerName = custState.value
        val status = ord.status
        // A blank status becomes a fixed label, so the message never carries an empty status.
        val statusLabel = if (status.isBlank()) "جديد" else status
        // The total comes from the form values, not ord.total; subV 100 and shipV 15 give 115.
        val total = subV + shipV
        val message = buildShipmentWaMsg(baseUrl, customerName, trackingCode, statusLabel, total, courierState.value, cityState.value)
        openWhatsAppMessage(context, phState.value, message)
    }
}
