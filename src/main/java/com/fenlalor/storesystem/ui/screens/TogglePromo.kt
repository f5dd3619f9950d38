/*
 * Forwards a promo code item to StoreErpRepository.togglePromoCode inside a suspend function.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.PromoCodeItem

internal suspend fun togglePromo(erp: StoreErpRepository, pr: PromoCodeItem) { erp.togglePromoCode(pr) }
