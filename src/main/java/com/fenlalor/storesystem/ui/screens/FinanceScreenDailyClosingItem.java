/*
 * Draws one row of a lazy list as a FenlalorCard whose body is a FinanceScreenDailyClosingCard
 * built from the DailyClosingItem at that index. The four-argument invoke unboxes its arguments
 * for the typed invoke. The typed invoke merges the caller's change bits with the composer's own
 * checks on scope and index and skips the row when nothing changed. Otherwise it emits the card
 * inside one replace group, traced only while a trace runs.
 */
package com.fenlalor.storesystem.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.fenlalor.storesystem.data.model.DailyClosingItem;
import com.fenlalor.storesystem.ui.theme.ThemeKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class FinanceScreenDailyClosingItem extends Lambda implements Function4 {
    private final List items;

    public FinanceScreenDailyClosingItem(List items) {
        super(4);
        this.items = items;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        // Change bits decide whether this item can skip recomposition.
        int dirty;
        // When the caller left the scope bits empty, the composer compares scope itself: 4 means
        // changed, 2 unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Example: changed=128 with scope and index unchanged gives 130 and then 146, so the row
        // skips if the composer allows it; a set 1 bit always forces a redraw.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // Throws if index is outside items or the element is not a DailyClosingItem.
        DailyClosingItem dc = (DailyClosingItem) items.get(index);
        // This group must be closed by endReplaceGroup below; the early return happens before it
        // opens.
        composer.startReplaceGroup(1326241348);
        ComposerKt.sourceInformation(composer, "C*172@10921L773,172@10910L784:FinanceScreen.kt#2xh7tv");
        ThemeKt.FenlalorCard_eopBjH0(null, 0L, 0L,
                (Function3) ComposableLambdaKt.rememberComposableLambda(638553878, true,
                new FinanceScreenDailyClosingCard(dc), composer, 54), composer, 3072, 7);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
