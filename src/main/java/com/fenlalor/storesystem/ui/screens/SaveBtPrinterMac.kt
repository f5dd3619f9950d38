package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* ── حفظ عنوان MAC للطابعة البلوتوث في الإعدادات ── */
suspend fun saveBtPrinterMac(erp: StoreErpRepository, mac: String) = withContext(Dispatchers.IO) {
    // The mac string is stored as passed, under the bt_printer_mac key.
    erp.saveSetting("bt_printer_mac", mac)
}
