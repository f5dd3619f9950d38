/*
 * Holds fixed composable lambdas that draw the constant parts of screens for cash-box transfers,
 * commission payouts, tax invoices, WhatsApp message templates and an audit log: button contents,
 * text-field labels, icons, empty-list banners and one section header, all with Arabic text. Each
 * lambda is a val of this object, so one instance per field is created once and every caller
 * shares it. The receiver type shows where a lambda fits: RowScope ones fill Row-scoped content
 * slots such as a button body, plain ones fill parameterless slots such as a field label or icon,
 * and LazyItemScope ones serve as an item body in a lazy list. None takes parameters or reads
 * state, so what each draws never changes.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner
import com.fenlalor.storesystem.ui.theme.SectionHeader

/**
 * Every field is internal, so only code in the same module can reference these lambdas.
 */
object ComposableSingletonsFinanceAuditStudiosScreens {
    internal val lambda1418008714: @Composable RowScope.() -> Unit = {
        Text("حفظ")
    }

    /**
     * This and the other "Cancel" lambdas are separate fields with identical output; changing the
     * wording means editing each of them.
     */
    internal val lambda174159735: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    internal val lambda1627403745: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    internal val lambda233045106: @Composable RowScope.() -> Unit = {
        Text("حفظ القالب")
    }

    internal val lambda1292770746: @Composable RowScope.() -> Unit = {
        Text("تأكيد التحويل")
    }

    internal val lambda141905947: @Composable RowScope.() -> Unit = {
        Text("اعتماد الصرف")
    }

    internal val lambda7427706: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    /**
     * The icon has a null contentDescription, so accessibility services skip it and announce only
     * the "send to customer via WhatsApp" text beside it.
     */
    internal val lambda986346923: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Chat,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "إرسال لعميل عبر واتساب",
            fontSize = 12.sp,
            fontWeight = FontWeight(700),
        )
    }

    internal val lambda1017531422: @Composable RowScope.() -> Unit = {
        Text("مشاركة JSON")
    }

    /**
     * Takes no receiver, so it fits a plain composable slot such as a text field's label rather
     * than a Row body.
     */
    internal val lambda1888818295: @Composable () -> Unit = {
        Text("الاسم *")
    }

    /**
     * The 11.5.sp size is smaller than the default used by the plain Text("…") buttons, fitting
     * the "pay commission" label into a tighter control.
     */
    internal val lambda940015044: @Composable RowScope.() -> Unit = {
        Text(
            text = "صرف عمولة",
            fontSize = 11.5.sp,
            fontWeight = FontWeight(700),
        )
    }

    internal val lambda2041240010: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    /**
     * Shown as a lazy-list item when there are no cash-box transfers to list.
     */
    internal val lambda782331744: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.SwapHoriz,
            "لا توجد تحويلات بين الخزائن بعد",
        )
    }

    internal val lambda1949399406: @Composable () -> Unit = {
        Text("كود النشاط")
    }

    internal val lambda842270410: @Composable RowScope.() -> Unit = {
        Text("طباعة PDF الضريبية")
    }

    /**
     * Passes a third string to EmptyStateBanner, which tells the user to add staff and their
     * commission rate from the human-resources screen.
     */
    internal val lambda1995095431: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.WorkspacePremium,
            "لا يوجد موظفون أو فنيون مسجلون",
            "أضف الموظفين ونسبة العمولة من شاشة الموارد البشرية",
        )
    }

    internal val lambda1719622889: @Composable RowScope.() -> Unit = {
        Text("إغلاق")
    }

    /**
     * The header text names a fixed 14% VAT rate; the calculation does not come from this lambda,
     * so changing the rate elsewhere leaves this wording unchanged.
     */
    internal val lambda1110825004: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            "إصدار فاتورة ضريبية 14% VAT / تصدير JSON",
            "اضغط على أي فاتورة لمعاينة الضريبة والتصدير",
            color = FenlalorColors.Cyan,
        )
    }

    /**
     * No size modifier is set on this icon, unlike the 16 dp and 18 dp icons in the other button
     * lambdas, so it keeps the Icon default size.
     */
    internal val lambda1926605734: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.AddComment,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "إضافة قالب رسالة واتساب جديد",
            fontWeight = FontWeight(700),
        )
    }

    internal val lambda292265843: @Composable RowScope.() -> Unit = {
        Text("فتح وإرسال في واتساب")
    }

    internal val lambda63268802: @Composable () -> Unit = {
        Text("بيان التحويل")
    }

    internal val lambda176951697: @Composable () -> Unit = {
        Text("رقم الحساب / إنستاباي")
    }

    internal val lambda1200106743: @Composable () -> Unit = {
        Text("رقم التسجيل الضريبي RIN")
    }

    internal val lambda571355536: @Composable () -> Unit = {
        Text("ملاحظات")
    }

    internal val lambda2103439324: @Composable () -> Unit = {
        Text("المبلغ المصروف *")
    }

    internal val lambda1011228947: @Composable () -> Unit = {
        Text("ملاحظات")
    }

    internal val lambda1310761296: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.Security,
            "سجل العمليات فارغ حالياً",
        )
    }

    internal val lambda632882617: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.VerifiedUser,
            "لا توجد مخالفات أو استثناءات رقابية حالياً",
            "كل الأسعار والخصومات والأرصدة ضمن النطاق الآمن",
        )
    }

    /**
     * The braces are literal text, so the user sees the placeholder token that a template can
     * contain for the customer name.
     */
    internal val lambda1576744043: @Composable () -> Unit = {
        Text("اسم العميل ({العميل})")
    }

    internal val lambda369325041: @Composable () -> Unit = {
        Text("المبلغ ({المبلغ})")
    }

    internal val lambda188963175: @Composable () -> Unit = {
        Text("المبلغ المحوّل *")
    }

    internal val lambda139336016: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.Receipt,
            "لا توجد فواتير مبيعات بعد",
        )
    }

    internal val lambda828670605: @Composable RowScope.() -> Unit = {
        Text(
            text = "حفظ بيانات المموّل (ETA)",
            fontWeight = FontWeight(700),
        )
    }

    internal val lambda114938998: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    internal val lambda217452142: @Composable () -> Unit = {
        Text("الرصيد الافتتاحي / الحالي")
    }

    /**
     * Icon, a 5 dp spacer and bold text are laid out left to right by the enclosing Row, mirrored
     * under a right-to-left locale.
     */
    internal val lambda150301864: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.SwapHoriz,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "تحويل بين خزائن",
            fontWeight = FontWeight(700),
        )
    }

    internal val lambda863078732: @Composable () -> Unit = {
        Text("رقم واتساب العميل *")
    }

    internal val lambda855558504: @Composable () -> Unit = {
        Text("الجهاز ({الجهاز})")
    }

    internal val lambda922299469: @Composable () -> Unit = {
        Text("عنوان القالب *")
    }

    /**
     * Icon-only content with a gold tint; because contentDescription is null, an enclosing control
     * has no spoken label from this lambda.
     */
    internal val lambda1486549304: @Composable () -> Unit = {
        Icon(
            Icons.Default.Edit,
            contentDescription = null,
            tint = FenlalorColors.Gold,
        )
    }

    /**
     * Same pattern as the edit icon, but tinted with FenlalorColors.Rose for the delete action.
     */
    internal val lambda84628721: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = null,
            tint = FenlalorColors.Rose,
        )
    }

    /**
     * Lists the three placeholder tokens, {العميل}, {الجهاز} and {المبلغ}, which match the tokens
     * shown in the customer, device and amount field labels.
     */
    internal val lambda1517523306: @Composable () -> Unit = {
        Text("نص الرسالة (المتغيرات: {العميل} {الجهاز} {المبلغ})")
    }

    internal val lambda370699553: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.AddCard,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "خزينة جديدة",
            fontWeight = FontWeight(700),
        )
    }

    /**
     * Plain slot that draws a gold-soft bold title for the cash transfer form, with color set on
     * the Text itself rather than inherited.
     */
    internal val lambda238266586: @Composable () -> Unit = {
        Text(
            text = "تحويل نقدي بين الخزائن",
            color = FenlalorColors.GoldSoft,
            fontWeight = FontWeight(700),
        )
    }

}
