/*
 * Runs the OTP check for a pending e-mail address. It marks the UI busy, calls verifyOtpRequest on
 * the IO dispatcher, and then either passes a successful result to finishCloudAuth or shows an
 * error.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitOtpVerification(scope: CoroutineScope, busy: MutableState<Boolean>, errorMsg: MutableState<String>, infoMsg: MutableState<String>, cloud: FenlalorCloudClient, serverUrl: MutableState<String>, pendingOtpEmail: MutableState<String>, otpCode: MutableState<String>, context: Context, onAuthenticated: (UserSessionState) -> Unit) {
    busy.value = true
    errorMsg.value = ""
    // Only the network call moves to IO; the state writes before and after it stay in the caller's
    // context.
    val result = withContext(Dispatchers.IO) {
        verifyOtpRequest(cloud, serverUrl, pendingOtpEmail, otpCode)
    }
    if (result.ok) {
        finishCloudAuth(
            scope = scope,
            busy = busy,
            infoMsg = infoMsg,
            errorMsg = errorMsg,
            context = context,
            onAuthenticated = onAuthenticated,
            serverUrl = serverUrl,
            cloud = cloud,
            result = result,
        )
    } else {
        // On failure, busy is cleared here; on success it is left to finishCloudAuth, which
        // receives it.
        busy.value = false
        // A blank server error falls back to a fixed Arabic message.
        errorMsg.value = if (result.error.isBlank()) "كود التفعيل غير صحيح." else result.error
    }
}
