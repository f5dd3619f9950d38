/*
 * Writes the current values of the four company-settings states to the repository, under the keys
 * that loadCompanySettings reads.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository

internal suspend fun saveCompanySettings(
    erp: StoreErpRepository,
    companyName: MutableState<String>,
    companyPhone: MutableState<String>,
    companyAddr: MutableState<String>,
    footerNote: MutableState<String>
) {
    // The writes run one at a time in this order, so if one throws, the remaining settings are not
    // saved.
    erp.saveSetting("company_name", companyName.value)
    erp.saveSetting("company_phone", companyPhone.value)
    erp.saveSetting("company_address", companyAddr.value)
    erp.saveSetting("receipt_footer", footerNote.value)
}
