/*
 * Holds composable lambdas shared by inventory, accessory and stocktake views: icons, field
 * labels, button contents and empty-list banners. Each is created once, when this file's top-level
 * properties are first initialized, and is then passed by reference to every call site. None
 * captures state; each reads only constants, FenlalorColors and EmptyStateBanner, so theme changes
 * there show up everywhere these are used. The receiver type decides where each value fits: plain
 * lambdas go into icon, label and placeholder slots, RowScope ones into button content, and
 * LazyItemScope ones into a lazy list item.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner

// Pre-cached composable lambdas for InventoryScreen.kt.
// These singletons avoid creating new lambda instances on every recomposition.
val inventorySearchIcon: @Composable () -> Unit = {
                Icon(Icons.Default.Search, null, tint = FenlalorColors.Gold)
            }

val lowStockLabel: @Composable () -> Unit = { Text("نواقص") }

val allLabel: @Composable () -> Unit = { Text("الكل") }

/**
 * The RowScope receiver means this can only run inside a Row-based slot such as a button's
 * content. The Spacer puts a fixed 4 dp gap between the icon and the text.
 */
val clearAllButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
                Icon(Icons.Default.DeleteSweep, null)
                Spacer(Modifier.width(4.dp))
                Text("حذف الكل")
            }

/**
 * The LazyItemScope receiver lets this be passed directly as the content of a LazyListScope item
 * call. EmptyStateBanner gets the icon and the message to show when the filtered list has no rows.
 */
val emptyInventoryBanner: @Composable LazyItemScope.() -> Unit = {
                EmptyStateBanner(Icons.Default.Inventory2, "لا توجد أصناف مطابقة")
            }

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it. The
 * tint is fixed and does not follow the enclosing content color.
 */
val qrCodeIcon: @Composable () -> Unit = { Icon(Icons.Default.QrCode2, null, tint = FenlalorColors.Cyan) }

val editIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, null, tint = FenlalorColors.Gold) }

val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, null, tint = FenlalorColors.Rose) }

/**
 * Built the same way as emptyInventoryBanner, with a different icon and message.
 */
val emptyAccessoriesBanner: @Composable LazyItemScope.() -> Unit =
                { EmptyStateBanner(Icons.Default.Headphones, "لا توجد إكسسوارات كمبيوتر") }

/**
 * This is the only icon here with a content description, so screen readers announce it. The
 * AutoMirrored variant flips horizontally in right-to-left layouts.
 */
val moveIcon: @Composable () -> Unit =
                { Icon(Icons.AutoMirrored.Filled.DriveFileMove, "نقل للمخزن", tint = FenlalorColors.Emerald) }

/**
 * Renders exactly like editIcon. The two are separate instances, so changing one leaves the other
 * untouched.
 */
val editIconInList: @Composable () -> Unit = { Icon(Icons.Default.Edit, null, tint = FenlalorColors.Gold) }

/**
 * Renders exactly like deleteIcon and is also independent of it.
 */
val deleteIconInList: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, null, tint = FenlalorColors.Rose) }

val emptyStocktakeBanner: @Composable LazyItemScope.() -> Unit =
                { EmptyStateBanner(Icons.AutoMirrored.Filled.FactCheck, "لا توجد جلسات جرد مسجلة") }

/**
 * The explicit color on Text overrides the content color the enclosing button would otherwise
 * supply.
 */
val detailsButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("التفاصيل", color = FenlalorColors.Cyan) }

val saveSyncButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("حفظ ومزامنة") }

/**
 * Shows the same text as inventoryCancelOutlinedLabel and cancelStocktakeButtonLabel, but each is
 * its own value.
 */
val cancelButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("إلغاء") }

val categoryNameLabel: @Composable () -> Unit = { Text("اسم الصنف *") }

val barcodeLabel: @Composable () -> Unit = { Text("الباركود") }

/**
 * Same icon as qrScannerCyanIcon, differing only in tint, Gold here and Cyan there.
 */
val barcodeScanIcon: @Composable () -> Unit = {
                        Icon(Icons.Default.QrCodeScanner, null, tint = FenlalorColors.Gold)
                    }

val serialImeiLabel: @Composable () -> Unit = { Text("السيريال / IMEI") }

val purchasePriceLabel: @Composable () -> Unit = { Text("سعر الشراء") }

val retailPriceLabel: @Composable () -> Unit = { Text("سعر القطاعي") }

val halfWholesalePriceLabel: @Composable () -> Unit = { Text("سعر نص جملة") }

val wholesalePriceLabel: @Composable () -> Unit = { Text("سعر الجملة") }

val quantityLabel: @Composable () -> Unit = { Text("الكمية") }

val lowStockLimitLabel: @Composable () -> Unit = { Text("حد النواقص") }

val categoryLabel: @Composable () -> Unit = { Text("التصنيف") }

val saveButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("حفظ") }

val inventoryCancelOutlinedLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("إلغاء") }

val accessoryNameLabel: @Composable () -> Unit = { Text("اسم الإكسسوار *") }

val categoryGroupLabel: @Composable () -> Unit = { Text("الفئة") }

val purchaseLabel: @Composable () -> Unit = { Text("الشراء") }

val saleLabel: @Composable () -> Unit = { Text("البيع") }

/**
 * Shows the same text as quantityLabel, but the two are separate values.
 */
val quantityTabLabel: @Composable () -> Unit = { Text("الكمية") }

val approveStocktakeButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("اعتماد الجرد") }

val cancelStocktakeButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("إلغاء") }

val stocktakeNotesLabel: @Composable () -> Unit = { Text("ملاحظات الجرد") }

/**
 * Paired with addIcon: Rose marks decrease and Emerald marks increase. Both are decorative, with
 * no content description.
 */
val removeIcon: @Composable () -> Unit = { Icon(Icons.Default.RemoveCircleOutline, null, tint = FenlalorColors.Rose) }

val addIcon: @Composable () -> Unit = { Icon(Icons.Default.AddCircleOutline, null, tint = FenlalorColors.Emerald) }

val closeButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("إغلاق") }

/**
 * Intended for a text field's placeholder slot. It disappears once the user types.
 */
val inventorySearchPlaceholderText: @Composable () -> Unit = { Text("بحث بالاسم أو الباركود أو IMEI...") }

val qrScannerCyanIcon: @Composable () -> Unit = { Icon(Icons.Default.QrCodeScanner, null, tint = FenlalorColors.Cyan) }
