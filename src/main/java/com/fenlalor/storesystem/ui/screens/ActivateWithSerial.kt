/*
 * Activates the app from a username and serial key. It raises the busy flag, clears both messages
 * and runs the cloud licence check on the IO dispatcher. On success it stores the activation
 * locally, reads the licence status back and hands it to onActivated. On failure it only sets the
 * error message. All MutableState arguments belong to the caller, so each write here appears on
 * the calling screen.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.DeviceLicenseStatus
import com.fenlalor.storesystem.data.local.LicenseTrialManager
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateWithSerial(
    context: Context,
    cloud: FenlalorCloudClient,
    baseUrl: String,
    licenseStatus: DeviceLicenseStatus,
    username: MutableState<String>,
    serialKey: MutableState<String>,
    activeSession: MutableState<UserSessionState>,
    busy: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    okMsg: MutableState<String>,
    onActivated: (DeviceLicenseStatus) -> Unit
) {
    // Both messages are cleared before the request so text from an earlier attempt never stays
    // next to the new result.
    busy.value = true
    errorMsg.value = ""
    okMsg.value = ""
    val result = withContext(Dispatchers.IO) {
        cloud.verifyLicense(
            baseUrl,
            username.value,
            serialKey.value,
            licenseStatus.deviceHwid,
            activeSession.value.token
        )
    }
    // Busy is lowered before branching, so the success path and the failure path both end with it
    // false.
    busy.value = false
    if (result.ok) {
        // A blank source from the server is recorded as a serial activation
        LicenseTrialManager.saveActivation(
            context,
            username.value,
            serialKey.value,
            result.planType,
            result.source.ifBlank { "serial" },
            result.activatedAt,
            result.endDate
        )
        // The status is evaluated again after saving, so onActivated receives the stored
        // activation and not the licenseStatus that was passed in.
        val refreshed = LicenseTrialManager.evaluate(context)
        okMsg.value = result.message
        Toast.makeText(context, "تم تفعيل التطبيق بنجاح ✓", Toast.LENGTH_LONG).show()
        onActivated(refreshed)
    } else {
        errorMsg.value = result.message
    }
}
