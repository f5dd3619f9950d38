/*
 * Draws one row of a lazy list as a FenlalorCard holding a FinanceScreenShiftCard for the
 * ShiftItem at that index. The card also gets the erp repository and Android Context held by this
 * object, the same for every row. The boxed invoke unboxes its arguments and calls the typed
 * invoke. That method merges change bits for scope and index, skips the row when both are
 * unchanged and skipping is allowed, and otherwise emits the card inside a replace group, with
 * trace events only while tracing.
 */
package com.fenlalor.storesystem.ui.screens;

import android.content.Context;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.fenlalor.storesystem.data.local.StoreErpRepository;
import com.fenlalor.storesystem.data.model.ShiftItem;
import com.fenlalor.storesystem.ui.theme.ThemeKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class FinanceScreenShiftItem extends Lambda implements Function4 {
    private final List items;
    private final StoreErpRepository erp;
    private final Context context;

    public FinanceScreenShiftItem(List items, StoreErpRepository erp, Context context) {
        super(4);
        this.items = items;
        this.erp = erp;
        this.context = context;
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
        // Caller-supplied scope bits win; only when they are empty does the composer compare
        // scope, giving 4 or 2.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skips only if bit 1 is clear and 2, 16 and 128 are set; changed=128 with no changes
        // yields 146.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // Throws if index is out of range or the element is not a ShiftItem.
        ShiftItem sh = (ShiftItem) items.get(index);
        // Must be balanced by endReplaceGroup below.
        composer.startReplaceGroup(-326788254);
        ComposerKt.sourceInformation(composer, "C*153@9107L1566,153@9096L1577:FinanceScreen.kt#2xh7tv");
        ThemeKt.FenlalorCard_eopBjH0(null, 0L, 0L,
                (Function3) ComposableLambdaKt.rememberComposableLambda(1506782705, true,
                new FinanceScreenShiftCard(sh, erp, context), composer, 54),
                composer, 3072, 7);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
