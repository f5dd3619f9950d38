/*
 * Builds an updated copy of a claim from the edit form's text states and passes it to the
 * repository's save, returning that call's result.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.RmaClaimItem

/**
 * Cost text that fails to parse, such as "" or "12,50", is stored as 0.0; fields not listed keep
 * item's values.
 */
fun saveEditedRmaClaim(
    repository: EnterpriseStudiosRepository,
    item: RmaClaimItem,
    cust: MutableState<String>,
    ph: MutableState<String>,
    dev: MutableState<String>,
    imei: MutableState<String>,
    vend: MutableState<String>,
    issue: MutableState<String>,
    costS: MutableState<String>
) =
    repository.saveRmaClaim(
        item.copy(
            customerName = cust.value,
            phone = ph.value,
            deviceModel = dev.value,
            serialImei = imei.value,
            vendorName = vend.value,
            issueDesc = issue.value,
            cost = costS.value.toDoubleOrNull() ?: 0.0
        )
    )
