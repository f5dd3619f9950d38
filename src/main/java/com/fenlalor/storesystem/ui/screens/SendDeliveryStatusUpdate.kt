/*
 * Forwards a status change to the repository, reading postSafeState and locUpdateState at call
 * time, and returns what updateDeliveryStatus returns.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.DeliveryOrderItem

internal suspend fun sendDeliveryStatusUpdate(st: String, ord: DeliveryOrderItem, studio: EnterpriseStudiosRepository, postSafeState: MutableState<Boolean>, locUpdateState: MutableState<String>) = studio.updateDeliveryStatus(ord, st, postSafeState.value, locUpdateState.value)
