package com.fenlalor.storesystem.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.DeviceLicenseStatus
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient

private suspend fun checkActiveCloudAccount(
    isMandatory: Boolean,
    baseUrl: String,
    cloud: FenlalorCloudClient,
    context: Context,
    onAuthenticatedAndUnlocked: (UserSessionState, DeviceLicenseStatus) -> Unit,
    onActivated: (DeviceLicenseStatus) -> Unit,
    busy: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    okMsg: MutableState<String>,
    activeSession: MutableState<UserSessionState>
) {
    // Clear old messages before the check fills okMsg or errorMsg.
    busy.value = true
    errorMsg.value = ""
    okMsg.value = ""
    verifyActiveCloudAccount(
        isMandatory,
        baseUrl,
        cloud,
        context,
        onAuthenticatedAndUnlocked,
        onActivated,
        okMsg,
        errorMsg,
        activeSession.value,
        false
    )
    busy.value = false
}
