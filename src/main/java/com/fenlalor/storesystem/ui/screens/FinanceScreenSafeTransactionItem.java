/*
 * Draws one row of a lazy list as a FenlalorCard holding a FinanceScreenSafeTransactionCard for
 * the SafeTransactionItem at that index. The card gets a flag derived from the transaction type,
 * plus the coroutine scope and repository held here, shared by all rows. The boxed invoke unboxes
 * and delegates to the typed one. The typed invoke computes change bits for scope and index and
 * skips the row when neither changed and the composer permits skipping. Otherwise it emits the
 * card in a replace group, traced only during an active trace.
 */
package com.fenlalor.storesystem.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.fenlalor.storesystem.data.local.StoreRepository;
import com.fenlalor.storesystem.data.model.SafeTransactionItem;
import com.fenlalor.storesystem.ui.theme.ThemeKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.CoroutineScope;

public final class FinanceScreenSafeTransactionItem extends Lambda implements Function4 {
    private final List items;
    private final CoroutineScope coroutineScope;
    private final StoreRepository repository;

    public FinanceScreenSafeTransactionItem(List items, CoroutineScope coroutineScope,
            StoreRepository repository) {
        super(4);
        this.items = items;
        this.coroutineScope = coroutineScope;
        this.repository = repository;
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
        // With no scope bits from the caller, the composer decides: 4 for a changed scope, 2 for
        // the same one.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Index bits are added the same way, 32 for changed and 16 for unchanged, unless the
        // caller supplied them.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // For example, changed=128 with scope and index unchanged becomes 130 and then 146, which
        // matches, so the row skips when allowed.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // Throws if index is out of range or the element is not a SafeTransactionItem.
        SafeTransactionItem tx = (SafeTransactionItem) items.get(index);
        composer.startReplaceGroup(-1221956654);
        ComposerKt.sourceInformation(composer, "C*97@4751L1060,97@4740L1071:FinanceScreen.kt#2xh7tv");
        // True only on an exact match with this literal; a null transaction type gives false,
        // since equals is called on the literal.
        boolean isIncome = "إيداع".equals(tx.getTransType());
        ThemeKt.FenlalorCard_eopBjH0(null, 0L, 0L,
                (Function3) ComposableLambdaKt.rememberComposableLambda(1936784960, true,
                new FinanceScreenSafeTransactionCard(isIncome, tx, coroutineScope, repository), composer, 54),
                composer, 3072, 7);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
