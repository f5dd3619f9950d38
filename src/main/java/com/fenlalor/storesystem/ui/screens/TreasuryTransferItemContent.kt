package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.fenlalor.storesystem.data.model.TreasuryTransferItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard
import com.fenlalor.storesystem.ui.theme.FenlalorColors

/**
 * Renders one transfer card per lazy-list slot; index must lie within items, or items[index]
 * throws.
 */
class TreasuryTransferItemContent(
    private val items: List<TreasuryTransferItem>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed1 = changed
        // Bits 0x6 describe scope; when the caller left them at zero, compare against the last
        // composition and record changed (0x4) or unchanged (0x2).
        if (changed and 0x6 == 0) {
            changed1 = changed1 or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for index: 0x20 when it differs from last time, 0x10 when it is
        // the same.
        if (changed and 0x30 == 0) {
            changed1 = changed1 or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip recomposition when the inputs are unchanged
        if (changed1 and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, changed1, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        val item = items[index]
        // The replace group keeps this slot's card in its own group, so endReplaceGroup below must
        // always run to balance it.
        composer.startReplaceGroup(-1446329879)
        sourceInformation(composer, "C*130@6890L735,130@6827L798:FinanceAuditStudiosScreens.kt#2xh7tv")
        FenlalorCard(
            null,
            FenlalorColors.Cyan.copy(alpha = 0.4f),
            0L,
            rememberComposableLambda(-227653693, true, { cardScope: ColumnScope, composer1: Composer, changed2: Int ->
                TransferCardBody(item, cardScope, composer1, changed2)
            }, composer, 54),
            composer,
            3072,
            5,
        )
        // Closed before the trace ends so group and trace nesting stay matched.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
