/*
 * Builds a new used-device entry from the form's text states and stores it through the ERP
 * repository on the IO dispatcher. It then sets the add flag to false and shows a short toast.
 * Both UI updates run back on the caller's context, and only after the save has returned.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.local.StoreErpRepository
import com.fenlalor.storesystem.data.model.UsedDeviceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveUsedDevice(context: Context, erp: StoreErpRepository, sellerState: MutableState<String>, phoneState: MutableState<String>, nidState: MutableState<String>, modelState: MutableState<String>, imeiState: MutableState<String>, condState: MutableState<String>, detailsState: MutableState<String>, buyStrState: MutableState<String>, sellStrState: MutableState<String>, payModeState: MutableState<String>, showAddUsedState: MutableState<Boolean>) {
                                        withContext(Dispatchers.IO) {
                                            erp.addUsedDevice(
                                                UsedDeviceItem(
                                                    sellerName = sellerState.value, sellerPhone = phoneState.value, nationalId = nidState.value,
                                                    deviceModel = modelState.value, imei = imeiState.value, condition = condState.value,
                                                    details = detailsState.value, buyPrice = buyStrState.value.toDoubleOrNull() ?: 0.0,
                                                    sellPrice = sellStrState.value.toDoubleOrNull() ?: 0.0, payMode = payModeState.value
                                                )
                                            )
                                        }
                                        // If addUsedDevice throws, this line and the toast are
                                        // skipped, so the add flag stays true.
                                        showAddUsedState.value = false
                                        Toast.makeText(context, "تم تسجيل الجهاز المستعمل وإضافته للمخزن ✓", Toast.LENGTH_SHORT).show()
}
