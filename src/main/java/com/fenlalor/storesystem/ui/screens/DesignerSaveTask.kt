/*
 * Saves a designer by copying the four form fields' current text into a copy of item and passing
 * it to saveDesigner. Other fields, such as syncUuid, keep item's values.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.DesignerItem

suspend fun saveDesignerRecord(
    erp: StoreErpRepository,
    item: DesignerItem,
    nm: MutableState<String>,
    sp: MutableState<String>,
    ph: MutableState<String>,
    em: MutableState<String>,
) {
    erp.saveDesigner(
        item.copy(
            designerName = nm.value,
            specialty = sp.value,
            phone = ph.value,
            email = em.value,
        ),
    )
}
