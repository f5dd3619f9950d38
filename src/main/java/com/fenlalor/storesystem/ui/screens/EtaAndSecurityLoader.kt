/*
 * Fills the ETA and security screen state from three repositories. Settings come from erp, the
 * latest sales from core, and security exceptions, activity logs and WhatsApp templates from
 * studio. Each state is assigned in turn, in the order listed.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ActivityLogItem
import com.fenlalor.storesystem.data.model.SaleItem
import com.fenlalor.storesystem.data.model.SecurityExceptionItem
import com.fenlalor.storesystem.data.model.WhatsappTemplateItem

internal suspend fun loadEtaAndSecurity(
    erp: StoreErpRepository,
    core: StoreRepository,
    studio: EnterpriseStudiosRepository,
    rin: MutableState<String>,
    actCode: MutableState<String>,
    shopName: MutableState<String>,
    sales: MutableState<List<SaleItem>>,
    exceptions: MutableState<List<SecurityExceptionItem>>,
    logs: MutableState<List<ActivityLogItem>>,
    templates: MutableState<List<WhatsappTemplateItem>>,
) {
    rin.value = erp.getSetting("eta_rin", "")
    actCode.value = erp.getSetting("eta_activity_code", "4741")
    shopName.value = erp.getSetting("company_name", "متجر المثال")
    // Keeps at most the first 40 sales in the order getSales returns them, and a shorter list
    // stays whole.
    sales.value = core.getSales().take(40)
    exceptions.value = studio.getSecurityExceptions()
    logs.value = studio.getActivityLogs(80)
    templates.value = studio.getWhatsappTemplates()
}
