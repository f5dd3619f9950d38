/*
 * Renders an editable product form in which every field reads from, and writes each keystroke
 * straight back into, a MutableState<String> supplied by the caller, so the caller owns all the
 * form data. Values stay raw text: the numeric fields only ask for a decimal keyboard, and any
 * parsing or checking is left to whoever reads the states. The scan button never writes the
 * barcode itself. It only starts the caller's launcher, whose result callback must put the scanned
 * code into the barcode state. Because the states come from outside, the caller must keep them
 * across recompositions, or typed input is lost.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenlalor.storesystem.ui.theme.FenlalorTextField
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

// Scrollable product form: name, barcode with scan button, SKU, prices, stock levels and description.
@Composable
private fun InventoryFormContent(
    name: MutableState<String>,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    barcode: MutableState<String>,
    sku: MutableState<String>,
    buyPrice: MutableState<String>,
    sellPrice: MutableState<String>,
    minStock: MutableState<String>,
    initStock: MutableState<String>,
    avgCost: MutableState<String>,
    wholesale: MutableState<String>,
    description: MutableState<String>
) {
    // The remembered scroll state keeps the scroll position across recompositions, so the form can
    // be taller than its container. Because of that scroll, children get unbounded height and must
    // not try to fill it.
    Column(
        modifier            = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // الاسم
        FenlalorTextField(
            value         = name.value,
            onValueChange = { name.value = it },
            label         = { Text("اسم المنتج *") },
            singleLine    = true,
            modifier      = Modifier.fillMaxWidth(),
        )

        // الباركود + زر Scan
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // Inside the Row, weight(1f) gives this field whatever width is left after the icon
            // button is measured at its own fixed size.
            FenlalorTextField(
                value         = barcode.value,
                onValueChange = { barcode.value = it },
                label         = { Text("ب.ك") },
                singleLine    = true,
                modifier      = Modifier.weight(1f)
            )
            // The scan starts with default ScanOptions. The result arrives later through the
            // launcher's callback, not here.
            IconButton(
                onClick = { scanLauncher.launch(ScanOptions()) }
            ) {
                Icon(Icons.Default.CameraAlt, contentDescription = null)
            }
        }

        // SKU
        FenlalorTextField(
            value         = sku.value,
            onValueChange = { sku.value = it },
            label         = { Text("SKU") },
            singleLine    = true,
            modifier      = Modifier.fillMaxWidth()
        )

        // سعر الشراء + سعر البيع
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Both price fields carry weight(1f), so they share the row equally. For example, a
            // 300dp row minus the 6dp gap gives each field 147dp.
            FenlalorTextField(
                value           = buyPrice.value,
                onValueChange   = { buyPrice.value = it },
                label           = { Text("سعر الشراء *") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier        = Modifier.weight(1f)
            )
            // The decimal keyboard is only an input hint, and the text is stored unchanged. The
            // state can therefore hold an empty string or separators that a later number
            // conversion has to handle.
            FenlalorTextField(
                value           = sellPrice.value,
                onValueChange   = { sellPrice.value = it },
                label           = { Text("سعر البيع *") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier        = Modifier.weight(1f)
            )
        }

        // حد منخفض + الكمية الابتدائية
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Top alignment keeps the pair level at their upper edges if one field becomes taller
            // than the other. Stock values use the decimal keyboard too, so fractional quantities
            // can be typed.
            FenlalorTextField(
                value           = minStock.value,
                onValueChange   = { minStock.value = it },
                label           = { Text("حد منخفض") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier        = Modifier.weight(1f)
            )
            // The initial quantity is stored as entered. An empty field stays an empty string, and
            // nothing here substitutes zero.
            FenlalorTextField(
                value           = initStock.value,
                onValueChange   = { initStock.value = it },
                label           = { Text("الكمية الابتدائية") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier        = Modifier.weight(1f)
            )
        }

        // التكلفة المتوسطة + سعر الجملة
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // The cost and wholesale fields follow the same pattern: raw text, equal width, and no
            // default value.
            FenlalorTextField(
                value           = avgCost.value,
                onValueChange   = { avgCost.value = it },
                label           = { Text("تكلفة متوسطة") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier        = Modifier.weight(1f)
            )
            // Like every field here, this one writes on each change with no trimming, so
            // surrounding spaces stay in the state.
            FenlalorTextField(
                value           = wholesale.value,
                onValueChange   = { wholesale.value = it },
                label           = { Text("سعر الجملة") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier        = Modifier.weight(1f)
            )
        }

        // الوصف
        FenlalorTextField(
            value           = description.value,
            onValueChange   = { description.value = it },
            label           = { Text("الوصف (اختياري)") },
            singleLine      = true,
            modifier        = Modifier.fillMaxWidth()
        )
    }
}
