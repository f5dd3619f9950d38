/*
 * Draws one designer row of a lazy list as a FenlalorCard. The card's body is a
 * DesignersCardContent built from the row's item and the shared context, scope, repository and
 * editing state. Before drawing, the changed flags decide whether the row can be skipped. The
 * drawing work is bracketed by a replace group and optional trace events.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.DesignerItem
import com.fenlalor.storesystem.ui.theme.FenlalorCard_eopBjH0
import kotlinx.coroutines.CoroutineScope

class DesignersItemContent(
    private val items: List<Any?>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val core: StoreRepository,
    private val editing: MutableState<DesignerItem?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1–2 of changed cover scope and bits 4–5 cover index. When the caller left a pair at
        // 0, composer.changed compares the value and records 0b0100 (or 0b00100000) if it differs
        // and 0b0010 (or 0b00010000) if it is the same.
        if (changed and 0b0110 == 0) dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        if (changed and 0b00110000 == 0) dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000

        // The row is skipped only when the masked bits read 0b10010010 and the composer allows
        // skipping. For example, scope same (0b0010) plus index same (0b00010000) plus bit 7 from
        // the caller gives that pattern.
        if (dirty and 0b10010011 == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            -632812321,
            dirty,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
        )
        // Every element must be a DesignerItem, or this cast throws ClassCastException.
        val currentItem = items[index] as DesignerItem
        composer.startReplaceGroup(1624851997)
        sourceInformation(composer, "C*317@19798L1423,317@19787L1434:MoreModulesScreen.kt#2xh7tv")
        FenlalorCard_eopBjH0(
            null,
            0L,
            0L,
            rememberComposableLambda(
                2005955205,
                true,
                DesignersCardContent(currentItem,context,coroutineScope,core,editing),
                composer,
                54,
            ),
            composer,
            3072,
            7,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
