/*
 * Fills a LazyListScope with the action items for one delivery order: an info row, two waybill
 * print buttons, a tracking-link button, an optional call-courier button and a delete button. Each
 * lazyRow.item call appends one slot, so the order of the calls is the order of the items. The
 * object is passed where a LazyListScope lambda is expected and carries everything those items
 * need.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DeliveryOrderItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeliveryOrderRowContent(
    private val order: DeliveryOrderItem,
    private val trackCode: String,
    private val context: Context,
    private val trackingBaseUrl: String,
    private val trackUrl: String,
    private val shopName: MutableState<String>,
    private val shopPhone: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: StoreRepository
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.item {
            DeliveryOrderInfoRow(order, trackCode, context, trackingBaseUrl)
        }
        
        lazyRow.item {
            PrintWaybillButton(order, trackUrl, context, trackCode, shopName)
        }
        
        lazyRow.item {
            PrintWaybillWithPhoneButton(order, trackUrl, context, shopName, shopPhone)
        }
        
        lazyRow.item {
            OpenTrackingLinkButton(context, trackUrl)
        }
        
        // A blank or whitespace-only courier phone leaves the call button out entirely rather than
        // showing it disabled.
        if (order.courierPhone.isNotBlank()) {
            lazyRow.item {
                CallCourierButton(context, order)
            }
        }
        
        // Soft-deletes the order in the background
        lazyRow.item {
            IconButton(
                onClick = {
                    scope.launch {
                        // The coroutine belongs to scope, so it ends if that scope is cancelled;
                        // withContext moves the repository call onto the IO dispatcher, off the
                        // one that handles the click.
                        withContext(Dispatchers.IO) {
                            // The record is identified by the "delivery_orders" table name plus
                            // the order's id.
                            repository.deleteRecordSoft("delivery_orders", order.id)
                        }
                    }
                },
                modifier = Modifier.size(30.dp)
            ) {
                Icon(Icons.Default.Delete, contentDescription = "حذف", modifier = Modifier.size(15.dp))
            }
        }
    }
}
