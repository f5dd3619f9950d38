/*
 * Deletes one accessory by passing its id and the fixed name "computer_accessories" to the
 * repository's deleteRecordSoft.
 */
package com.fenlalor.storesystem.ui.screens

import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.ComputerAccessoryItem

internal fun deleteAccessorySoft(repository: StoreRepository, acc: ComputerAccessoryItem) {
    repository.deleteRecordSoft("computer_accessories", acc.id)
}
