package com.fenlalor.storesystem.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenlalor.storesystem.data.model.UserSessionState
import com.fenlalor.storesystem.data.net.FenlalorCloudClient
import com.fenlalor.storesystem.sync.SyncCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun submitLocalLogin(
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
    val localName = identifier.value.trim().ifBlank { localRole.value }
    val localSession = UserSessionState(
        isLoggedIn = true,
        isCloud = false,
        userId = 0,
        username = localName,
        displayName = identifier.value.trim().ifBlank { localRole.value },
        roleKey = localRole.value,
        storeName = "",
        serverUrl = FenlalorCloudClient.normalizeBaseUrl(serverUrl.value)
    )
    withContext(Dispatchers.IO) {
        SyncCoordinator.saveSession(context, localSession)
    }
    busy.value = false
    onAuthenticated(localSession)
}
