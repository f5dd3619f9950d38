/*
 * Holds fixed composable lambdas for the executive, item-movement, branch and stock-transfer
 * screens, each kept in one object so it is built once on first access and the same instance is
 * passed on every recomposition. The receiver type decides where each one fits. LazyItemScope
 * lambdas serve as empty-list items, RowScope lambdas fill button rows, and plain lambdas fill
 * label, placeholder, icon or title slots. No lambda reads state, so each draws the same output
 * every time.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AddBusiness
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner

// Shared composable lambdas used by the executive and stock movement screens.
internal object ComposableSingletonsExecutiveAndMovementScreensKt {

    /**
     * LazyItemScope receiver lets this be passed straight as list item content; the banner gets
     * only an icon and a title, with no second line.
     */
    internal val soldItemsEmptyBanner: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.Insights,
            "لا توجد بيانات أصناف مباعة بعد"
        )
    }

    /**
     * Placeholder text for the item search field, which asks for a name or a barcode.
     */
    internal val itemSearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "ابحث عن الصنف بالاسم أو الباركود..."
        )
    }

    /**
     * contentDescription is null, so accessibility services skip this icon; the gold tint comes
     * from FenlalorColors rather than the default content color.
     */
    internal val itemSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector =
                Icons.Default.Search,
            contentDescription = null,
            tint = FenlalorColors.Gold
        )
    }

    /**
     * Unlike the other icons here, this one has a content description, so screen readers announce
     * it; no tint is given, so it uses the ambient content color.
     */
    internal val barcodeScanIcon: @Composable () -> Unit = {
        Icon(
            imageVector =
                Icons.Default.QrCodeScanner,
            contentDescription = "باركود"
        )
    }

    /**
     * Uses the three-argument form of EmptyStateBanner, adding a second line that lists the
     * movement kinds that will appear.
     */
    internal val movementsEmptyBanner: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.Timeline,
            "لا توجد حركات مسجلة لهذا الصنف",
            "ستظهر هنا كل المشتريات والمبيعات والمرتجعات والهالك والتحويلات"
        )
    }

    /**
     * RowScope receiver matches button content; the 18dp icon and 5dp spacer sit before the bold
     * label, in that order, left to right in layout direction.
     */
    internal val newBranchButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector =
                Icons.Default.AddBusiness,
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
        )
        Spacer(
            modifier = Modifier
                .width(5.dp)
        )
        Text(
            text = "فرع جديد",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same 18dp icon, 5dp gap and bold text layout as the new-branch button, so the two buttons
     * match when placed side by side.
     */
    internal val stockTransferButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector =
                Icons.Default.SwapHoriz,
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
        )
        Spacer(
            modifier = Modifier
                .width(5.dp)
        )
        Text(
            text = "تحويل مخزون",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Shown when there are no branches; the second line tells the user to add a main branch and
     * sub-branches.
     */
    internal val branchesEmptyBanner: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.AccountTree,
            "لا توجد فروع مضافة",
            "أضف الفرع الرئيسي والفروع الفرعية لإدارة الأرصدة والتحويلات"
        )
    }

    /**
     * Decorative edit icon in gold; the enclosing button must carry any accessible label.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector =
                Icons.Default.Edit,
            contentDescription = null,
            tint = FenlalorColors.Gold
        )
    }

    /**
     * Delete icon tinted Rose to set it apart from the gold edit icon.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector =
                Icons.Default.DeleteOutline,
            contentDescription = null,
            tint = FenlalorColors.Rose
        )
    }

    /**
     * The second line tells the user that branch balances fill in when a stock transfer is made.
     */
    internal val branchStockEmptyBanner: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.Inventory2,
            "لا توجد أرصدة فروع مسجلة بعد",
            "يتم تحديث أرصدة الفروع تلقائياً عند إجراء تحويل مخزون"
        )
    }

    /**
     * Two-argument form, title only, for an empty transfer list.
     */
    internal val transfersEmptyBanner: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.SwapHoriz,
            "لا توجد تحويلات مخزون بين الفروع"
        )
    }

    /**
     * The asterisk marks the branch name as required in the label text only; nothing here enforces
     * it.
     */
    internal val branchNameLabel: @Composable () -> Unit = {
        Text(
            text = "اسم الفرع *"
        )
    }

    /**
     * The label says the code is generated when left blank; that behavior is not handled here.
     */
    internal val branchCodeLabel: @Composable () -> Unit = {
        Text(
            text = "كود الفرع (تلقائي إذا تُرك فارغاً)"
        )
    }

    internal val branchManagerLabel: @Composable () -> Unit = {
        Text(
            text = "مدير الفرع"
        )
    }

    internal val branchPhoneLabel: @Composable () -> Unit = {
        Text(
            text = "الهاتف"
        )
    }

    internal val branchAddressLabel: @Composable () -> Unit = {
        Text(
            text = "العنوان"
        )
    }

    /**
     * Text-only content, with no icon, unlike the header buttons above.
     */
    internal val saveBranchButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "حفظ الفرع"
        )
    }

    internal val cancelBranchButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "إلغاء"
        )
    }

    /**
     * Title colored GoldSoft and bold, meant for a dialog's title slot.
     */
    internal val stockTransferDialogTitle: @Composable () -> Unit = {
        Text(
            text = "تحويل مخزون بين الفروع",
            color = FenlalorColors.GoldSoft,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The asterisk marks quantity as required in the label text only.
     */
    internal val transferQuantityLabel: @Composable () -> Unit = {
        Text(
            text = "الكمية المحوّلة *"
        )
    }

    internal val transferNotesLabel: @Composable () -> Unit = {
        Text(
            text = "ملاحظات"
        )
    }

    internal val executeTransferButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "تنفيذ التحويل"
        )
    }

    /**
     * Same text as cancelBranchButtonContent but a separate instance; changing one label does not
     * change the other.
     */
    internal val cancelTransferButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "إلغاء"
        )
    }
}
