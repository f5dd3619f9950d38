/*
 * Unlocks the app when the session's account already holds an active licence on the server.
 * checkActiveCloudAccount owns the busy flag and clears the messages. It then awaits
 * verifyActiveCloudAccount, which sends the session token to the server on the IO dispatcher. On
 * success, verifyActiveCloudAccount passes the returned licence fields to unlockFromAccount; on
 * failure, it writes one fixed error text. Only one request runs per call, and nothing is retried.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenlalor.storesystem.data.local.DeviceLicenseStatus
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkActiveCloudAccount(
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
    busy.value = true
    errorMsg.value = ""
    okMsg.value = ""
    verifyActiveCloudAccount(
        baseUrl,
        cloud,
        context,
        onAuthenticatedAndUnlocked,
        onActivated,
        okMsg,
        errorMsg,
        activeSession.value
    )
    // Busy is lowered only after the whole check, including any unlock through unlockFromAccount,
    // has returned.
    busy.value = false
}

/**
 * Asks the server whether the signed-in account's licence is active (the desktop program
 * activates it); if so, stores it and opens the app through unlockFromAccount.
 */
private suspend fun verifyActiveCloudAccount(
    baseUrl: String,
    cloud: FenlalorCloudClient,
    context: Context,
    onAuthenticatedAndUnlocked: (UserSessionState, DeviceLicenseStatus) -> Unit,
    onActivated: (DeviceLicenseStatus) -> Unit,
    okMsg: MutableState<String>,
    errorMsg: MutableState<String>,
    session: UserSessionState
) {
    val res = withContext(Dispatchers.IO) {
        cloud.checkAccountLicenseStatus(baseUrl = FenlalorCloudClient.normalizeBaseUrl(baseUrl), accessToken = session.token)
    }
    if (res.ok) {
        // The username from the server is used when it is not blank; otherwise the session's
        // username is kept.
        unlockFromAccount(context, onAuthenticatedAndUnlocked, onActivated, okMsg, session, res.username.ifBlank { session.username },
            res.planType, res.serialMasked, res.source, res.activatedAt, res.endDate, true)
    } else {
        // The server's own reply text is not shown; every failure gives this same message.
        errorMsg.value = "لم يتم التحقق من السيرفر. تأكد من التفعيل في لوحة التحكم ثم حاول مرة أخرى."
    }
}
