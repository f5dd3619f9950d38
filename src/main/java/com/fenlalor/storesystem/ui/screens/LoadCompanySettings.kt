/*
 * Fills four company-settings states from stored settings on the repository. Company name and
 * receipt footer fall back to fixed default text when nothing is stored, and phone and address
 * fall back to empty.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository

internal suspend fun loadCompanySettings(
    erp: StoreErpRepository,
    companyName: MutableState<String>,
    companyPhone: MutableState<String>,
    companyAddr: MutableState<String>,
    footerNote: MutableState<String>
) {
    // These keys must stay identical to the ones saveCompanySettings writes, or saved values will
    // never be read back.
    companyName.value = erp.getSetting("company_name", "منظومة المتجر للمبيعات والصيانة")
    companyPhone.value = erp.getSetting("company_phone", "")
    companyAddr.value = erp.getSetting("company_address", "")
    footerNote.value = erp.getSetting("receipt_footer", "شكراً لتعاملكم معنا")
}
