/*
 * Helpers for a form that edits promo codes, product bundles and stock-alert toggles, where each
 * helper reads or writes one Compose MutableState that the caller passes in and owns. The bundle
 * save handler checks the name first. It then builds a ProductBundleItem from the form strings in
 * a coroutine, upserts it, reloads the bundle list into shared state and clears the form. The
 * composable shows the promo rule fields and a two-chip selector, writing each edit straight back
 * into the caller's states.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.fenlalor.storesystem.data.local.EnterpriseStudiosRepository
import com.fenlalor.storesystem.data.model.ProductBundleItem
import com.fenlalor.storesystem.data.model.ProductItem
import com.fenlalor.storesystem.data.model.PromoCodeItem
import com.fenlalor.storesystem.ui.theme.FenlalorTextField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each getter here returns the state's current value; a call made during composition subscribes
 * that composable to recompose when the value changes.
 */
private fun PromosAndAlertsScreenLambda5(
    pageState: MutableIntState,
): Int = pageState.intValue

private fun PromosAndAlertsScreenLambda8(
    products: MutableState<List<ProductItem>>,
): List<ProductItem> = products.value

private fun PromosAndAlertsScreenLambda11(
    codes: MutableState<List<PromoCodeItem>>,
): List<PromoCodeItem> = codes.value

private fun PromosAndAlertsScreenLambda14(
    bundles: MutableState<List<ProductBundleItem>>,
): List<ProductBundleItem> = bundles.value

private fun PromosAndAlertsScreenLambda17(
    lowStockAlert: MutableState<Boolean>,
): Boolean = lowStockAlert.value

/**
 * The new value comes second so a Boolean callback can forward it as is; the write recomposes
 * every reader of lowStockAlert.
 */
internal fun PromosAndAlertsScreenLambda18(
    lowStockAlert: MutableState<Boolean>,
    it: Boolean,
) {
    lowStockAlert.value = it
}

private fun PromosAndAlertsScreenLambda20(
    bundleEditor: MutableState<ProductBundleItem?>,
): ProductBundleItem? = bundleEditor.value

private fun PromosAndAlertsScreenLambda23(
    autoAlertEnabled: MutableState<Boolean>,
): Boolean = autoAlertEnabled.value

/**
 * Same pattern as the low-stock setter, applied to autoAlertEnabled.
 */
internal fun PromosAndAlertsScreenLambda24(
    autoAlertEnabled: MutableState<Boolean>,
    it: Boolean,
) {
    autoAlertEnabled.value = it
}

internal fun PromosAndAlertsScreenLambda27_1(
    itemName: MutableState<String>,
): String = itemName.value

internal fun PromosAndAlertsScreenLambda27_4(
    alertThresholdInput: MutableState<String>,
): String = alertThresholdInput.value

internal fun PromosAndAlertsScreenLambda27_7(
    reorderQtyInput: MutableState<String>,
): String = reorderQtyInput.value

internal fun PromosAndAlertsScreenLambda27_10(
    managed: MutableState<String>,
): String = managed.value

internal fun PromosAndAlertsScreenLambda27_13(
    customTags: MutableState<String>,
): String = customTags.value

/**
 * bundleEditor arrives as a plain value read at call time, not as state. When it is non-null its
 * id is copied into the saved item; when it is null the id falls back to an empty string.
 */
private fun PromosAndAlertsScreenLambda27_16_0_0(
    coroutineScope: CoroutineScope,
    itemName: MutableState<String>,
    enterpriseStudiosRepository: EnterpriseStudiosRepository,
    bundleEditor: ProductBundleItem?,
    itemDescription: MutableState<String>,
    itemPrice: MutableState<String>,
    itemCategory: MutableState<String>,
    itemStock: MutableState<String>,
    bundles: MutableState<List<ProductBundleItem>>,
) {
    // Blank or whitespace-only names such as "  " return before any coroutine starts, so nothing
    // is saved and the form keeps its text.
    if (PromosAndAlertsScreenLambda27_1(itemName).isBlank()) return
    // The steps below run in order inside one coroutine, so the reload sees the upsert and the
    // fields clear only after both repository calls return.
    coroutineScope.launch {
        // The text fields are copied as raw strings except stock: "12" gives 12, while "" or
        // "12.5" gives 0 through toIntOrNull. active is always true.
        val item = ProductBundleItem(
            id = bundleEditor?.id
                ?: "",
            name = PromosAndAlertsScreenLambda27_1(
                itemName
            ),
            description = PromosAndAlertsScreenLambda27_4(
                itemDescription
            ),
            price = PromosAndAlertsScreenLambda27_7(
                itemPrice
            ),
            category = PromosAndAlertsScreenLambda27_10(
                itemCategory
            ),
            stockQuantity = PromosAndAlertsScreenLambda27_13(
                itemStock
            ).toIntOrNull() ?: 0,
            active = true
        )
        enterpriseStudiosRepository.upsertProductBundle(item)
        // Assigning a new list to bundles, not changing the old one, is what makes MutableState
        // notify the composables that read it.
        bundles.value =
            enterpriseStudiosRepository.fetchProductBundles()
        // The fields reset only on this path; if either repository call throws, these lines never
        // run and the typed values stay.
        itemName.value = ""
        itemDescription.value = ""
        itemPrice.value = ""
        itemCategory.value = ""
        itemStock.value = ""
    }
}

internal fun PromosAndAlertsScreenLambda29(
    percentageValue: MutableState<String>,
): String = percentageValue.value

internal fun PromosAndAlertsScreenLambda32(
    validationType: MutableState<String>,
): String = validationType.value

private fun PromosAndAlertsScreenLambda35(
    minPurchaseValue: MutableState<String>,
): String = minPurchaseValue.value

internal fun PromosAndAlertsScreenLambda38(
    shippingValue: MutableState<String>,
): String = shippingValue.value

/**
 * Renders the promo rule inputs, and each onValueChange writes its state directly with no parsing
 * or range check.
 */
@Composable
internal fun PromosAndAlertsScreenLambda43(
    percentageValue: MutableState<String>,
    validationType: MutableState<String>,
    minPurchaseValue: MutableState<String>,
    shippingValue: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FenlalorTextField(
            value = PromosAndAlertsScreenLambda29(
                percentageValue
            ),
            onValueChange = { percentageValue.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = "النسبة المئوية", color = Color(0xFFEEF4FF)) },
            singleLine = true
        )
        // The chips act as a single choice because both compare against and write the same
        // validationType string; any other stored value leaves both chips unselected.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = PromosAndAlertsScreenLambda32(
                    validationType
                ) == "نسبة",
                onClick = { validationType.value = "نسبة" },
                label = { Text(text = "نسبة") })
            FilterChip(
                selected = PromosAndAlertsScreenLambda32(
                    validationType
                ) == "مبلغ",
                onClick = { validationType.value = "مبلغ" },
                label = { Text(text = "مبلغ") })
        }
        // weight(1f) on both fields splits the row width equally. KeyboardType.Decimal only picks
        // the soft keyboard, so these states can still hold any text.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FenlalorTextField(
                value = PromosAndAlertsScreenLambda35(
                    minPurchaseValue
                ),
                onValueChange = { minPurchaseValue.value = it },
                modifier = Modifier.weight(1f),
                label = { Text(text = "الحد الأدنى للطلب", color = Color(0xFFEEF4FF)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            FenlalorTextField(
                value = PromosAndAlertsScreenLambda38(
                    shippingValue
                ),
                onValueChange = { shippingValue.value = it },
                modifier = Modifier.weight(1f),
                label = { Text(text = "رسوم الشحن", color = Color(0xFFEEF4FF)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
        }
    }
}
