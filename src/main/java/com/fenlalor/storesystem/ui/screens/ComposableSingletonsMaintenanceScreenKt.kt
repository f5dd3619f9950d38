/*
 * Holds ready-made composable lambdas for the maintenance screen: search bar slots, action buttons
 * and icons, ticket dialog labels, spare-part issue dialog text and before/after photo controls.
 * Each val is built once, when the object first initializes, so callers that pass one to a slot
 * parameter hand over the same lambda instance on every recomposition instead of a new one. The
 * receiver type decides where each lambda fits: RowScope ones suit button content slots,
 * LazyItemScope ones suit lazy list item blocks, and plain ones suit label, placeholder or icon
 * slots.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BuildCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Hardware
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner

// Shared composable lambdas used by the maintenance screen
internal object ComposableSingletonsMaintenanceScreenKt {
    val searchPlaceholder: @Composable () -> Unit = { Text("بحث بالعميل / الجهاز / الهاتف / IMEI...") }
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null, tint = FenlalorColors.gold) }
    val buildButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Build, null); Spacer(Modifier.width(6.dp)); Text("استلام جهاز جديد", fontWeight = FontWeight.Bold) }
    /**
     * Unlike buildButtonContent, there is no Spacer here, so the icon and the text sit directly
     * next to each other in the row.
     */
    val deleteAllButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.DeleteSweep, null); Text("حذف الكل") }
    /**
     * The LazyItemScope receiver means this can only be used as the body of a lazy list item,
     * where it shows EmptyStateBanner with the BuildCircle icon.
     */
    val emptyDevicesBanner: @Composable LazyItemScope.() -> Unit = { EmptyStateBanner(Icons.Default.BuildCircle, "لا توجد أجهزة مسجلة") }
    
    /**
     * The three action icons share a 17dp size and each has its own tint; hardware and chat pass a
     * contentDescription that accessibility services can read, while print passes null.
     */
    val hardwareIcon: @Composable () -> Unit = { Icon(Icons.Default.Hardware, contentDescription = "صرف قطعة غيار", modifier = Modifier.size(17.dp), tint = FenlalorColors.gold) }
    val chatIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "إشعار واتساب", modifier = Modifier.size(17.dp), tint = FenlalorColors.emerald) }
    val printIcon: @Composable () -> Unit = { Icon(Icons.Default.Print, null, modifier = Modifier.size(17.dp), tint = FenlalorColors.cyan) }
    
    // Dialog fields definitions
    val customerNameLabel: @Composable () -> Unit = { Text("اسم العميل *") }
    val phoneNumberLabel: @Composable () -> Unit = { Text("رقم الهاتف") }
    /**
     * Only the customer name and device model labels end in an asterisk; the other field labels
     * don't.
     */
    val deviceModelLabel: @Composable () -> Unit = { Text("موديل الجهاز *") }
    val costLabel: @Composable () -> Unit = { Text("التكلفة") }
    val partsLabel: @Composable () -> Unit = { Text("قطع الغيار") }
    val technicianLabel: @Composable () -> Unit = { Text("الفني") }
    val technicianWorkLabel: @Composable () -> Unit = { Text("عمولة الفني") }
    val technicianPhoneLabel: @Composable () -> Unit = { Text("هاتف الفني") }
    val imeiLabel: @Composable () -> Unit = { Text("رقم السيريال IMEI") }
    val warrantyLabel: @Composable () -> Unit = { Text("الضمان (أيام)") }
    val normalPriorityLabel: @Composable () -> Unit = { Text("عادي") }
    /**
     * Paired with normalPriorityLabel as the two priority option labels; this one carries a
     * lightning prefix.
     */
    val urgentPriorityLabel: @Composable () -> Unit = { Text("⚡ مستعجل") }
    val saveReminderButton: @Composable RowScope.() -> Unit = { Text("حفظ التذكرة") }
    /**
     * Only the delete text is tinted rose; the save and cancel texts keep the default content
     * color.
     */
    val deleteTextButton: @Composable RowScope.() -> Unit = { Text("حذف", color = FenlalorColors.rose) }
    val cancelOutlinedButton: @Composable RowScope.() -> Unit = { Text("إلغاء") }

    /**
     * Emits no UI at all, so a caller can fill a non-null composable slot with nothing.
     */
    val emptyBlock: @Composable () -> Unit = { }
    val searchPartsHint: @Composable () -> Unit = { Text("ابحث عن قطعة الغيار في المخزن...") }
    /**
     * Muted 12sp text placed as a lazy list item.
     */
    val noPartsAvailable: @Composable LazyItemScope.() -> Unit = { Text("لا توجد قطع غيار متاحة بالمخزن", color = FenlalorColors.textMuted, fontSize = 12.sp) }
    val consumedQuantityLabel: @Composable () -> Unit = { Text("الكمية المصروفة") }
    val issueDeductLabel: @Composable RowScope.() -> Unit = { Text("صرف وخصم من المخزن") }
    /**
     * Same text as cancelOutlinedButton but a separate instance.
     */
    val cancelOutlinedButtonSecondary: @Composable RowScope.() -> Unit = { Text("إلغاء") }

    // مسميات توثيق الصورة قبل وبعد الصيانة
    val beforeMaintenanceLabel: @Composable () -> Unit = { Text("قبل الصيانة", fontSize = 11.5.sp) }
    val afterMaintenanceLabel: @Composable () -> Unit = { Text("بعد الصيانة", fontSize = 11.5.sp) }
    /**
     * Camera and gallery buttons share a 16dp icon and a 4dp gap; the camera one keeps the default
     * tint with bold text, while the gallery one tints both its icon and its text cyan.
     */
    val photoButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.PhotoCamera, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("تصوير", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    val galleryButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.PhotoLibrary, null, modifier = Modifier.size(16.dp), tint = FenlalorColors.cyan); Spacer(Modifier.width(4.dp)); Text("المعرض", color = FenlalorColors.cyan, fontSize = 12.sp) }
    /**
     * A 14dp close icon with no content description.
     */
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, null, modifier = Modifier.size(14.dp)) }
    val closeTextButton: @Composable RowScope.() -> Unit = { Text("إغلاق") }
}
