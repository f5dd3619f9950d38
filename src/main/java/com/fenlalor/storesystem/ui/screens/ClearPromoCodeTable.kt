/*
 * Hands the promo_codes table name, passed twice, to the repository's clearTableAll.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository

internal suspend fun clearPromoCodeTable(core: StoreRepository) { core.clearTableAll("promo_codes", "promo_codes") }
