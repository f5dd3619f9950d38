/*
 * Signs in without the cloud by building a session from the form fields. The session is saved
 * through saveSessionAndOpenDb on the IO dispatcher and then reported through onAuthenticated.
 */
package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitLocalLogin(
    context: Context,
    busy: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    identifier: MutableState<String>,
    localRole: MutableState<String>,
    serverUrl: MutableState<String>,
    onAuthenticated: (UserSessionState) -> Unit
) {
    busy.value = true
    errorMsg.value = ""
    // A blank identifier falls back to the role text, e.g. identifier "  " with role "cashier"
    // gives username "cashier"; displayName follows the same rule.
    val localName = identifier.value.trim().ifBlank { localRole.value }
    val localSession = UserSessionState(
        isLoggedIn = true,
        isCloud = false,
        username = localName,
        displayName = identifier.value.trim().ifBlank { localRole.value },
        role = localRole.value,
        baseUrl = FenlalorCloudClient.normalizeBaseUrl(serverUrl.value)
    )
    withContext(Dispatchers.IO) {
        saveSessionAndOpenDb(context, localSession)
    }
    // busy is cleared before onAuthenticated runs, so the callback sees a form that is no longer
    // busy.
    busy.value = false
    onAuthenticated(localSession)
}
