/*
 * Holds fixed pieces of the finance screen's UI as composable lambdas stored in one object. Each
 * lambda is built once, so the same instance can be passed into a slot on every recomposition.
 * None of them takes parameters or reads state; each one draws a constant icon, banner, header or
 * text. The receiver type decides where a piece fits: RowScope lambdas go into button content
 * slots, LazyItemScope lambdas into lazy list items, and plain lambdas into icon, label or title
 * parameters.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenlalor.storesystem.ui.theme.FenlalorColors
import com.fenlalor.storesystem.ui.theme.EmptyStateBanner
import com.fenlalor.storesystem.ui.theme.SectionHeader

// Shared composable lambdas used by the finance screen (icons, labels and button contents).
internal object ComposableSingletonsFinanceScreenKt {
    /**
     * Passes null as the content description, so screen readers get no text from this icon.
     */
    internal val clearTableButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.DeleteSweep, null)
    }

    /**
     * The LazyItemScope receiver means this can only be invoked inside a lazy list, for example as
     * the body of an item block.
     */
    internal val emptySafeTransactionsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.AccountBalanceWallet,
            "\u0644\u0627 \u062a\u0648\u062c\u062f \u062d\u0631\u0643\u0627\u062a \u0641\u064a \u0627\u0644\u062e\u0632\u0646\u0629"
        )
    }

    /**
     * The Rose tint sets this apart from the Gold print icon. Like the button icon above, it has
     * no content description.
     */
    internal val deleteSafeTransactionIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteOutline, null, tint = FenlalorColors.Rose)
    }

    internal val emptyExpensesItem: @Composable LazyItemScope.() -> Unit = {
        EmptyStateBanner(
            Icons.Default.MoneyOff,
            "\u0644\u0627 \u062a\u0648\u062c\u062f \u0645\u0635\u0631\u0648\u0641\u0627\u062a \u0645\u0633\u062c\u0644\u0629"
        )
    }

    /**
     * Same content as deleteSafeTransactionIcon but a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal val deleteExpenseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteOutline, null, tint = FenlalorColors.Rose)
    }

    /**
     * The escaped header string ends in the readable Latin tag (Z-Report), which is part of the
     * same text.
     */
    internal val closedShiftsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("\u062a\u0642\u0627\u0631\u064a\u0631 \u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a \u0627\u0644\u0645\u063a\u0644\u0642\u0629 (Z-Report)")
    }

    /**
     * Unlike the delete icons, this one supplies a content description, so a screen reader
     * announces it. Setting 18.dp overrides the Material3 Icon default of 24.dp.
     */
    internal val printZReportIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Print,
            "\u0637\u0628\u0627\u0639\u0629 Z-Report",
            modifier = Modifier.size(18.dp),
            tint = FenlalorColors.Gold
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * directly as a button's trailing lambda.
     */
    internal val safeTransactionSaveButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u062d\u0641\u0638")
    }

    internal val safeTransactionCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0625\u0644\u063a\u0627\u0621")
    }

    /**
     * The GoldSoft bold styling is repeated in expenseDialogTitle and closingDialogTitle. Changing
     * the title look therefore means editing each of them.
     */
    internal val safeTransactionDialogTitle: @Composable () -> Unit = {
        Text(
            "\u062d\u0631\u0643\u0629 \u062e\u0632\u0646\u0629 \u064a\u062f\u0648\u064a\u0629",
            color = FenlalorColors.GoldSoft,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Plain no-receiver lambdas fit label-style parameters that take a composable.
     */
    internal val depositChipLabel: @Composable () -> Unit = {
        Text("\u0625\u064a\u062f\u0627\u0639")
    }

    internal val withdrawalChipLabel: @Composable () -> Unit = {
        Text("\u0633\u062d\u0628")
    }

    internal val safeTransactionCategoryLabel: @Composable () -> Unit = {
        Text("\u0627\u0644\u062a\u0635\u0646\u064a\u0641 / \u0627\u0644\u0628\u0646\u062f")
    }

    /**
     * The trailing asterisk is part of the label text. The escaped string is identical to
     * expenseAmountLabel's, but the two are separate instances.
     */
    internal val safeTransactionAmountLabel: @Composable () -> Unit = {
        Text("\u0627\u0644\u0645\u0628\u0644\u063a *")
    }

    internal val safeTransactionNotesLabel: @Composable () -> Unit = {
        Text("\u0645\u0644\u0627\u062d\u0638\u0627\u062a")
    }

    /**
     * Same escapes as safeTransactionSaveButtonContent but a separate instance; edit both to keep
     * them in step.
     */
    internal val expenseSaveButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u062d\u0641\u0638")
    }

    /**
     * Same escapes as safeTransactionCancelButtonContent and closingCancelButtonContent, each held
     * as its own lambda.
     */
    internal val expenseCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0625\u0644\u063a\u0627\u0621")
    }

    internal val expenseDialogTitle: @Composable () -> Unit = {
        Text(
            "\u062a\u0633\u062c\u064a\u0644 \u0645\u0635\u0631\u0648\u0641",
            color = FenlalorColors.GoldSoft,
            fontWeight = FontWeight.Bold
        )
    }

    internal val expenseCategoryLabel: @Composable () -> Unit = {
        Text("\u0628\u0646\u062f \u0627\u0644\u0645\u0635\u0631\u0648\u0641 *")
    }

    internal val expenseAmountLabel: @Composable () -> Unit = {
        Text("\u0627\u0644\u0645\u0628\u0644\u063a *")
    }

    internal val expenseDetailsLabel: @Composable () -> Unit = {
        Text("\u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644")
    }

    /**
     * Another RowScope button body. Its escaped text is distinct from the save buttons' text.
     */
    internal val postClosingButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u062a\u0631\u062d\u064a\u0644 \u0627\u0644\u062a\u0642\u0641\u064a\u0644")
    }

    internal val closingCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0625\u0644\u063a\u0627\u0621")
    }

    internal val closingDialogTitle: @Composable () -> Unit = {
        Text(
            "\u0627\u0644\u062a\u0642\u0641\u064a\u0644 \u0627\u0644\u064a\u0648\u0645\u064a \u0648\u0639\u062f\u0651\u0627\u062f \u0641\u0626\u0627\u062a \u0627\u0644\u0646\u0642\u062f\u064a\u0629",
            color = FenlalorColors.GoldSoft,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The slash inside this string and inside machineBankLabel's string is literal text, not a
     * separator handled by code.
     */
    internal val safeCashCoinsLabel: @Composable () -> Unit = {
        Text("\u0646\u0642\u062f\u064a \u062e\u0632\u064a\u0646\u0629/\u0641\u0643\u0629")
    }

    internal val machineBankLabel: @Composable () -> Unit = {
        Text("\u0627\u0644\u0645\u0627\u0643\u064a\u0646\u0629/\u0627\u0644\u0628\u0646\u0643")
    }

    internal val closingNotesLabel: @Composable () -> Unit = {
        Text("\u0645\u0644\u0627\u062d\u0638\u0627\u062a \u0627\u0644\u062a\u0642\u0641\u064a\u0644")
    }
}
