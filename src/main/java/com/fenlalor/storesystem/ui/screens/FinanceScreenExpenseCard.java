package com.fenlalor.storesystem.ui.screens;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;

import com.fenlalor.storesystem.data.local.StoreRepository;
import com.fenlalor.storesystem.data.model.ExpenseItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.CoroutineScope;

/**
 * Body of one expense card: the content FinanceScreenExpenseItem hands to FenlalorCard. It draws
 * FinanceExpenseCardContent.
 */
public final class FinanceScreenExpenseCard extends Lambda implements Function3 {
    private final ExpenseItem exp;
    private final CoroutineScope coroutineScope;
    private final StoreRepository repository;

    public FinanceScreenExpenseCard(ExpenseItem exp, CoroutineScope coroutineScope,
            StoreRepository repository) {
        super(3);
        this.exp = exp;
        this.coroutineScope = coroutineScope;
        this.repository = repository;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((ColumnScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(ColumnScope scope, Composer composer, int changed) {
        // Only the scope's bits (and bit 0, which forces a redraw) are passed on: the card's own
        // values are compared by the content function itself.
        FinanceScreenKt.FinanceExpenseCardContent(scope, exp, coroutineScope, repository, composer,
                changed & 15);
    }
}
