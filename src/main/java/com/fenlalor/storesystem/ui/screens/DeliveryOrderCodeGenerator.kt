/*
 * Merges the current text of the delivery form fields and two fixed amounts into a copy of an
 * existing delivery order, then saves it through the repository and returns the string that the
 * save call produces. The class implements a suspend function type, so callers run it from a
 * coroutine like a lambda. The states are read only at that moment, so edits made after
 * construction are included.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.DeliveryOrderItem

import kotlinx.coroutines.CoroutineScope

class DeliveryOrderCodeGenerator(
    private val repository: EnterpriseStudiosRepository,
    private val order: DeliveryOrderItem,
    private val subV: Double,
    private val shipV: Double,
    private val customerName: MutableState<String>,
    private val customerPhone: MutableState<String>,
    private val city: MutableState<String>,
    private val address: MutableState<String>,
    private val itemsSum: MutableState<String>,
    private val expCourier: MutableState<String>,
    private val courierPhone: MutableState<String>,
    private val curLoc: MutableState<String>,
    private val eta: MutableState<String>,
    private val code: MutableState<String>,
    private val notes: MutableState<String>
) : suspend (CoroutineScope) -> String {
    override suspend operator fun invoke(scope: CoroutineScope): String {
        // copy replaces only the named fields, so the id and every other field of order carry over
        // unchanged; subV and shipV are fixed when the object is built, unlike the form states.
        return repository.saveDeliveryOrder(
            order.copy(
                customerName = customerName.value,
                phone = customerPhone.value,
                city = city.value,
                address = address.value,
                itemsSummary = itemsSum.value,
                courierName = expCourier.value,
                courierPhone = courierPhone.value,
                currentLocation = curLoc.value,
                etaDate = eta.value,
                trackingNo = code.value,
                subtotal = subV,
                shippingFee = shipV,
                notes = notes.value
            )
        )
    }
}
