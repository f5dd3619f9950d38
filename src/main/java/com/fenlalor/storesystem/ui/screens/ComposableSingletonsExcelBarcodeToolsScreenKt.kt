/*
 * Holds fixed composable lambdas for a screen that imports items, stock and customers from CSV,
 * exports tables for Excel, and builds barcode labels. Each lambda is a `val` in an `object`, so
 * it is created once and the same instance is handed to every caller. None reads state or takes
 * parameters, so each draws the same text and icons every time. Callers pass them as slot content:
 * titles, button rows, list headers and search-field decorations.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.SectionHeader

/**
 * The Arabic strings are user-facing text; changing one changes what every caller shows.
 */
internal object ComposableSingletonsExcelBarcodeToolsScreenKt {
    val importItemsTitle: @Composable () -> Unit = {
        Text("استيراد أصناف ومخزن")
    }

    val importCustomersTitle: @Composable () -> Unit = {
        Text("استيراد عملاء")
    }

    /**
     * The `RowScope` receiver lets this be used as button content laid out in a row, which is why
     * a horizontal `width` spacer separates the icon from the label.
     */
    val chooseCsvButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.UploadFile, null, Modifier.size(18.dp))
        Spacer(Modifier.width(5.dp))
        Text("اختيار ملف CSV", fontWeight = FontWeight.Bold)
    }

    /**
     * The icon and the text share the Cyan colour so the whole button reads as one accent.
     */
    val templateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, null, Modifier.size(17.dp), FenlalorColors.Cyan)
        Spacer(Modifier.width(4.dp))
        Text("قالب جاهز", color = FenlalorColors.Cyan)
    }

    val runImportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CheckCircle, null)
        Spacer(Modifier.width(6.dp))
        Text("تنفيذ الاستيراد الآن والمزامنة", fontWeight = FontWeight.ExtraBold)
    }

    /**
     * The `LazyItemScope` receiver lets this be passed directly as an item of a lazy list, not as
     * a button row.
     */
    val exportSectionHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            "تصدير جداول المنظومة إلى Excel (CSV عربي)",
            "يُفتح مباشرة في Microsoft Excel بدون رموز غريبة",
            FenlalorColors.Gold
        )
    }

    val exportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("تصدير", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * These three size labels differ only in their text and all use 11.sp. The two millimetre
     * sizes and A4 are given as width by height.
     */
    val labelSize38x25: @Composable () -> Unit = {
        Text("38×25mm", fontSize = 11.sp)
    }

    val labelSize50x25: @Composable () -> Unit = {
        Text("50×25mm", fontSize = 11.sp)
    }

    val labelSizeA4: @Composable () -> Unit = {
        Text("كبير A4", fontSize = 11.sp)
    }

    val clearButtonContent: @Composable RowScope.() -> Unit = {
        Text("مسح", color = FenlalorColors.Rose)
    }

    val searchPlaceholder: @Composable () -> Unit = {
        Text("ابحث عن صنف لإضافته لطباعة الباركود...")
    }

    val searchLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null, tint = FenlalorColors.Gold)
    }

    /**
     * Remove uses Rose and add uses Emerald, matching the Rose "clear" button above.
     */
    val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.RemoveCircleOutline, null, tint = FenlalorColors.Rose)
    }

    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AddCircleOutline, null, tint = FenlalorColors.Emerald)
    }
}
