/*
 * Returns null whatever argument it is given.
 */
package com.fenlalor.storesystem.ui.screens

import kotlin.jvm.internal.Lambda

object FinanceScreenExpenseNullContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(obj: Any?): Void? {
        return null
    }
}
