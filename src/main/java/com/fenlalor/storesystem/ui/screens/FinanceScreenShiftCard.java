package com.fenlalor.storesystem.ui.screens;

import android.content.Context;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;

import com.fenlalor.storesystem.data.local.StoreErpRepository;
import com.fenlalor.storesystem.data.model.ShiftItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * Body of one closed-shift card: the content FinanceScreenShiftItem hands to FenlalorCard. It
 * draws FinanceShiftCardContent, which takes the same parameters.
 */
public final class FinanceScreenShiftCard extends Lambda implements Function3 {
    private final ShiftItem sh;
    private final StoreErpRepository erp;
    private final Context context;

    public FinanceScreenShiftCard(ShiftItem sh, StoreErpRepository erp, Context context) {
        super(3);
        this.sh = sh;
        this.erp = erp;
        this.context = context;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((ColumnScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(ColumnScope scope, Composer composer, int changed) {
        // Only the scope's bits (and bit 0, which forces a redraw) are passed on: the card's own
        // values are compared by the content function itself.
        FinanceShiftCardContentKt.FinanceShiftCardContent(scope, sh, erp, context, composer,
                changed & 15);
    }
}
