/*
 * Holds fixed Compose content lambdas that the customers and debts screen passes into the slots of
 * text fields, buttons, dialogs and lazy lists: labels, placeholders, icons and empty-list
 * banners. Each one is a top-level val, so it is built once and every call site gets the same
 * lambda instance on every recomposition. Each lambda's receiver type matches the slot it fills:
 * RowScope for button content, LazyItemScope for lazy list items, and a plain lambda for labels,
 * titles and icons.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner

/**
 * Placeholder for the customer search field; the text invites searching by customer name or phone.
 */
public val customerSearchPlaceholderText: @Composable () -> Unit = { Text("بحث باسم العميل أو الهاتف...") }

/**
 * With contentDescription set to null, accessibility services treat the search icon as decorative.
 */
public val customerSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null, tint = FenlalorColors.Gold) }

/**
 * The RowScope receiver means this can only be passed where a Row-scoped slot is expected, such as
 * button content.
 */
public val deleteSweepIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Default.DeleteSweep, contentDescription = null) }

/**
 * The LazyItemScope receiver lets this be passed straight to a lazy list item call. It shows a
 * group icon with a message saying there are no customers.
 */
public val noCustomersBanner: @Composable LazyItemScope.() -> Unit = { EmptyStateBanner(icon = Icons.Default.Group, title = "لا يوجد عملاء") }

/**
 * Unlike most icons here, this one has a content description ("account statement"), so screen
 * readers announce it.
 */
public val statementIcon: @Composable () -> Unit = { Icon(Icons.Default.Description, contentDescription = "كشف حساب", tint = FenlalorColors.Gold) }

public val callIcon: @Composable () -> Unit = { Icon(Icons.Default.Call, contentDescription = null, tint = FenlalorColors.Emerald) }

public val noDebtsBanner: @Composable LazyItemScope.() -> Unit = { EmptyStateBanner(icon = Icons.Default.Receipt, title = "لا توجد ديون مسجلة") }

/**
 * The AutoMirrored chat icon flips horizontally in right-to-left layouts, which these Arabic
 * labels use. It is sized to 18 dp, below the default 24 dp icon size.
 */
public val whatsappReminderIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Chat, contentDescription = "تذكير واتساب",
        modifier = Modifier.size(18.dp),
        tint = FenlalorColors.Emerald
    )
}

public val noInstallmentPlansBanner: @Composable LazyItemScope.() -> Unit = { EmptyStateBanner(icon = Icons.Default.CalendarMonth, title = "لا توجد خطط تقسيط") }

/**
 * The trailing asterisk marks the name as required, as on the debt dialog's customer name and
 * amount labels.
 */
public val nameLabel: @Composable () -> Unit = { Text("الاسم *") }

public val phoneLabel: @Composable () -> Unit = { Text("الهاتف") }

public val nationalIdLabel: @Composable () -> Unit = { Text("الرقم القومي") }

/**
 * Label for the customer's credit limit on deferred payment, with the currency shown in
 * parentheses.
 */
public val creditLimitLabel: @Composable () -> Unit = { Text("حد الائتمان للآجل (ج.م)") }

public val addressLabel: @Composable () -> Unit = { Text("العنوان") }

public val notesLabel: @Composable () -> Unit = { Text("ملاحظات") }

public val saveLabel: @Composable RowScope.() -> Unit = { Text("حفظ") }

/**
 * Tinted with the rose theme colour, which sets delete apart from the neutral save and cancel
 * labels.
 */
public val deleteLabel: @Composable RowScope.() -> Unit = { Text("حذف", color = FenlalorColors.Rose) }

public val cancelLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

public val printPdfLabel: @Composable RowScope.() -> Unit = { Text("طباعة PDF") }

public val whatsappLabel: @Composable RowScope.() -> Unit = { Text("واتساب", color = FenlalorColors.Emerald) }

public val closeLabel: @Composable RowScope.() -> Unit = { Text("إغلاق") }

/**
 * The text tells the user that the amount collected now may be partial or full.
 */
public val amountCollectedNowLabel: @Composable () -> Unit = { Text("المبلغ المحصّل الآن (جزئي أو كلي)") }

public val collectAndDepositLabel: @Composable RowScope.() -> Unit = { Text("تحصيل وإيداع") }

public val closeOutlinedLabel: @Composable RowScope.() -> Unit = { Text("إغلاق") }

public val registerDebtLabel: @Composable () -> Unit = { Text("تسجيل مديونية", color = FenlalorColors.GoldSoft) }

public val customerNameLabel: @Composable () -> Unit = { Text("اسم العميل *") }

public val amountLabel: @Composable () -> Unit = { Text("المبلغ *") }

public val debtNotesLabel: @Composable () -> Unit = { Text("ملاحظات") }

public val debtCancelOutlinedLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

public val saveDialogLabel: @Composable RowScope.() -> Unit = { Text("حفظ") }

public val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

/**
 * Dialog title for a new installment plan, in the same soft gold as the debt registration title.
 */
public val newInstallmentPlanTitle: @Composable () -> Unit = { Text("خطة تقسيط جديدة", color = FenlalorColors.GoldSoft) }

public val totalAmountLabel: @Composable () -> Unit = { Text("إجمالي المبلغ") }

public val downPaymentLabel: @Composable () -> Unit = { Text("المقدم") }

public val monthsCountLabel: @Composable () -> Unit = { Text("عدد الشهور") }

public val guarantorNameLabel: @Composable () -> Unit = { Text("اسم الضامن") }

public val guarantorPhoneLabel: @Composable () -> Unit = { Text("هاتف الضامن") }

/**
 * Same text as nationalIdLabel, but kept as a separate val for the guarantor field.
 */
public val guarantorNationalIdLabel: @Composable () -> Unit = { Text("الرقم القومي") }

public val createTableLabel: @Composable RowScope.() -> Unit = { Text("إنشاء الجدول") }

/**
 * The 12 sp font makes the collect button text smaller than the other button labels.
 */
public val collectLabel: @Composable RowScope.() -> Unit = { Text("تحصيل", fontSize = 12.sp) }

public val closeTextLabel: @Composable RowScope.() -> Unit = { Text("إغلاق") }
