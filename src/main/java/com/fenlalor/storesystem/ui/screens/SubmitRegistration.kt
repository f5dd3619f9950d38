/*
 * Submits the registration form and sends the result one of three ways: success goes to
 * finishCloudAuth, an unverified account moves the flow to the OTP step, and any other failure
 * shows an error. The request runs on the IO dispatcher while busy is set and both messages are
 * cleared.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitRegistration(scope: CoroutineScope, busy: MutableState<Boolean>, errorMsg: MutableState<String>, infoMsg: MutableState<String>, cloud: FenlalorCloudClient, serverUrl: MutableState<String>, regName: MutableState<String>, regUsername: MutableState<String>, regEmail: MutableState<String>, regPhone: MutableState<String>, regPass: MutableState<String>, regConfirm: MutableState<String>, pendingOtpEmail: MutableState<String>, context: Context, onAuthenticated: (UserSessionState) -> Unit) {
    busy.value = true
    errorMsg.value = ""
    infoMsg.value = ""
    val result = withContext(Dispatchers.IO) {
        registerRequest(cloud, serverUrl, regName, regUsername, regEmail, regPhone, regPass, regConfirm)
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
    } else if (result.unverified) {
        // Account exists but still needs e-mail verification: switch to the OTP step.
        busy.value = false
        // The address is stored trimmed because verifyOtpRequest later sends pendingOtpEmail as it
        // is.
        pendingOtpEmail.value = regEmail.value.trim()
        // The server's text goes to infoMsg rather than errorMsg, so the error line stays empty.
        infoMsg.value = result.error
    } else {
        busy.value = false
        // A blank server error falls back to a fixed Arabic message.
        errorMsg.value = if (result.error.isBlank()) "تعذر إنشاء الحساب." else result.error
    }
}
