package com.fenlalor.storesystem.ui.screens;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;

import com.fenlalor.storesystem.data.model.DailyClosingItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * Body of one daily-closing card: the content FinanceScreenDailyClosingItem hands to
 * FenlalorCard. It draws FinanceDailyClosingCardContent.
 */
public final class FinanceScreenDailyClosingCard extends Lambda implements Function3 {
    private final DailyClosingItem dc;

    public FinanceScreenDailyClosingCard(DailyClosingItem dc) {
        super(3);
        this.dc = dc;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((ColumnScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(ColumnScope scope, Composer composer, int changed) {
        // Only the scope's bits (and bit 0, which forces a redraw) are passed on: the card's own
        // values are compared by the content function itself.
        FinanceScreenKt.FinanceDailyClosingCardContent(scope, dc, composer, changed & 15);
    }
}
