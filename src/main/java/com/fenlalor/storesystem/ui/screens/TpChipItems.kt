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

/**
 * One filter chip per string option, shown selected when tp holds an equal string.
 */
class TpChipItems(
    private val items: List<String>,
    private val tp: MutableState<String>,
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
        composer.startReplaceGroup(1553926026)
        sourceInformation(composer, "C*159@8855L10,159@8875L31,159@8814L93:FinanceAuditStudiosScreens.kt#2xh7tv")
        // Plain string equality, so duplicate entries in items all show as selected together.
        val selected = tp.value == item
        sourceInformationMarkerStart(composer, -919703450, "CC(remember):FinanceAuditStudiosScreens.kt#9igjgp")
        // The click handler is kept across recompositions and rebuilt only on first use or when
        // item no longer equals the stored one.
        val itemChanged = composer.changed(item)
        var onClick = composer.rememberedValue()
        if (itemChanged || onClick == Composer.Empty) {
            onClick = { TpSelect(item, tp) }
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        // The label is a remembered composable lambda, so recomposing the chip does not create a
        // new label each time.
        FilterChip(
            selected,
            onClick as () -> Unit,
            rememberComposableLambda(1914334095, true, { composer1: Composer, changed2: Int ->
                TpChipLabel(item, composer1, changed2)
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
