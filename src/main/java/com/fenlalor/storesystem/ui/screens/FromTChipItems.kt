package com.fenlalor.storesystem.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.fenlalor.storesystem.data.model.TreasuryItem

/**
 * One filter chip per treasury for the fromT choice; selection is tracked in the shared fromT
 * state.
 */
class FromTChipItems(
    private val items: List<TreasuryItem>,
    private val fromT: MutableState<TreasuryItem?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed1 = changed
        // Bits 0x6 record whether scope changed (0x4) or not (0x2), unless the caller already set
        // them.
        if (changed and 0x6 == 0) {
            changed1 = changed1 or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 record whether index changed (0x20) or not (0x10).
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
        composer.startReplaceGroup(-1934050701)
        sourceInformation(composer, "C*193@11180L13,193@11203L44,193@11129L119:FinanceAuditStudiosScreens.kt#2xh7tv")
        // Matches by id, not by instance, so a different TreasuryItem object with the same id
        // still shows as selected.
        val selected = fromT.value?.id == item.id
        sourceInformationMarkerStart(composer, 353254790, "CC(remember):FinanceAuditStudiosScreens.kt#9igjgp")
        // The handler is rebuilt only on first composition or when item no longer equals the
        // stored one; otherwise the same lambda is reused.
        val itemChanged = composer.changed(item)
        var onClick = composer.rememberedValue()
        if (itemChanged || onClick == Composer.Empty) {
            onClick = { FromTSelect(item, fromT) }
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        // The label is a remembered composable lambda, so recomposing the chip does not create a
        // new label each time.
        FilterChip(
            selected,
            onClick as () -> Unit,
            rememberComposableLambda(407500966, true, { composer1: Composer, changed2: Int ->
                FromTChipLabel(item, composer1, changed2)
            }, composer, 54),
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            composer,
            384,
            0,
            4088,
        )
        // Must balance startReplaceGroup above before the trace event ends.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
