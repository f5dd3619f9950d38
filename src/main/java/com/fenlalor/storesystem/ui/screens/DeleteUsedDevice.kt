/*
 * Removes a used-device record through the repository on the IO dispatcher, then clears the
 * screen's selected item.
 */
package com.fenlalor.storesystem.ui.screens

import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreRepository
import com.fenlalor.storesystem.data.model.UsedDeviceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteUsedDevice(core: StoreRepository, u: UsedDeviceItem, selectedUsedState: MutableState<UsedDeviceItem?>) {
                                                                    withContext(Dispatchers.IO) { core.deleteRecordSoft("used_devices", u.id) }
                                                                    // Reached only after the IO call returns; if it
                                                                    // throws, the selection stays set.
                                                                    selectedUsedState.value = null
}
