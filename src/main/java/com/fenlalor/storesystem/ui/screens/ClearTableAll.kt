/*
 * Lets a caller clear one table through the repository, forwarding the stored rk and tbl unchanged
 * to clearTableAll.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository

internal class ClearTableAll(private val core: StoreRepository, private val rk: String, private val tbl: String) {
    suspend fun execute() { core.clearTableAll(rk, tbl) }
}
