/*
 * Runs a cloud login from the form state. It marks the form busy, clears both messages, and calls
 * the client on the IO dispatcher. It then either hands the result to finishCloudAuth or shows an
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

internal suspend fun submitCloudLogin(
    busy: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    infoMsg: MutableState<String>,
    cloud: FenlalorCloudClient,
    serverUrl: MutableState<String>,
    identifier: MutableState<String>,
    password: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    onAuthenticated: (UserSessionState) -> Unit
) {
    busy.value = true
    errorMsg.value = ""
    infoMsg.value = ""
    val loginResult = withContext(Dispatchers.IO) {
        // Only the identifier is trimmed; the password is sent exactly as typed.
        cloud.login(serverUrl.value, identifier.value.trim(), password.value)
    }
    if (loginResult.ok) {
        finishCloudAuth(scope, busy, infoMsg, errorMsg, context, onAuthenticated, serverUrl, cloud, loginResult)
    } else {
        // busy is cleared here only on failure; the success path passes busy on to finishCloudAuth
        // instead.
        busy.value = false
        errorMsg.value = loginResult.error.ifBlank { "تعذر تسجيل الدخول." }
    }
}
