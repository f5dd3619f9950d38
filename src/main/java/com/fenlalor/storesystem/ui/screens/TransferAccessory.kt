/*
 * Wraps the repository call that moves a computer accessory into the main product list.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem

internal suspend fun transferAccessory(erp: StoreErpRepository, acc: ComputerAccessoryItem) { erp.transferAccessoryToMainProducts(acc) }
